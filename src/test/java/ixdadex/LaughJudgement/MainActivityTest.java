/*
 * Covers how MainActivity starts, depending on Bluetooth LE support, on Bluetooth being on, and on
 * the prefs INITIAL and DeviceAddress in the content01 file. A first run goes through HelpActivity
 * to DeviceListActivity and saves the chosen device with INITIAL "1". A cancelled list shows a
 * popup with a link and finishes without saving. A later run scans for the saved address: finding
 * it shows the title and stops the scan, and missing it for 5 s opens the list.
 */
package ixdadex.LaughJudgement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, first run and later runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * Resolves a string resource so that toasts and links are compared with the app's own text.
	 */
	private static String text(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void launchShowsTheTitle() {
		Phone.bluetooth(true);
		MainActivity activity = Phone.launch().get();
		assertTrue(Phone.content(activity) instanceof TitleView);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void launchWithoutBluetoothLeEnds() {
		// Phone.bluetooth is not called, so FEATURE_BLUETOOTH_LE is not set.
		MainActivity activity = Phone.launch().get();
		assertEquals(text(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusingToTurnBluetoothOnEnds() {
		Phone.bluetooth(false);
		// INITIAL "1" marks a later run, so enabling Bluetooth is the only thing asked.
		Phone.prefs().edit().putString("INITIAL", "1").putString("DeviceAddress", Phone.CAMERA).commit();
		MainActivity activity = Phone.launch().get();
		ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		assertFalse(activity.isFinishing());
		// Refusing ACTION_REQUEST_ENABLE ends the app with the same toast as missing LE.
		shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertEquals(text(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/** The first run up to the device list, which it returns. */
	private static ShadowActivity.IntentForResult firstRunToTheList(MainActivity activity) {
		ShadowActivity.IntentForResult help = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(HelpActivity.class.getName(), help.intent.getComponent().getClassName());
		// Help returns RESULT_CANCELED and the flow still goes on, but the list is started only
		// after idle(100).
		shadowOf(activity).receiveResult(help.intent, Activity.RESULT_CANCELED, null);
		Phone.idle(100);
		ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
		return list;
	}

	@Test
	public void firstRunSavesTheChosenDevice() {
		Phone.bluetooth(true);
		MainActivity activity = Phone.launch().get();
		ShadowActivity.IntentForResult list = firstRunToTheList(activity);
		// The result holds only the address, so the saved DeviceName "HVC-C" must come from the
		// name set on this remote device.
		BluetoothDevice camera = Phone.device(Phone.CAMERA, "HVC-C");
		shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK,
				new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, camera.getAddress()));
		assertEquals("1", Phone.prefs().getString("INITIAL", "0"));
		assertEquals("HVC-C", Phone.prefs().getString("DeviceName", ""));
		assertEquals(Phone.CAMERA, Phone.prefs().getString("DeviceAddress", ""));
		assertTrue(Phone.content(activity) instanceof TitleView);
	}

	@Test
	public void firstRunWithoutADeviceShowsTheLinkAndEnds() {
		Phone.bluetooth(true);
		MainActivity activity = Phone.launch().get();
		ShadowActivity.IntentForResult list = firstRunToTheList(activity);
		shadowOf(activity).receiveResult(list.intent, Activity.RESULT_CANCELED, null);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		// The popup's message is Spanned text, and its first URLSpan must be the popup_nodevurl
		// string.
		Spanned message = (Spanned) ((TextView) shadowOf(popup).getView()).getText();
		URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
		assertEquals(text(R.string.popup_nodevurl), links[0].getURL());
		// INITIAL stays at the "0" default, so the next launch is a first run again.
		assertEquals("0", Phone.prefs().getString("INITIAL", "0"));
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterRunThatFindsTheCameraShowsTheTitle() {
		MainActivity activity = Phone.title();
		// Null means nothing was started for result, neither help nor the list.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(Phone.scanner().getActiveScans().isEmpty());
		assertTrue(Phone.content(activity) instanceof TitleView);
	}

	@Test
	public void laterRunThatMissesTheCameraOpensTheList() {
		Phone.bluetooth(true);
		Phone.prefs().edit().putString("INITIAL", "1").putString("DeviceAddress", Phone.CAMERA).commit();
		MainActivity activity = Phone.launch().get();
		// Only another address answers, so the saved camera is never found.
		Phone.found(Phone.device("66:77:88:99:AA:BB", "other"));
		// Nothing opens at 4900 ms and the list opens by 5000 ms, which places the search's limit
		// in that last 100 ms.
		Phone.idle(4900);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		Phone.idle(100);
		ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
		assertTrue(Phone.scanner().getActiveScans().isEmpty());
	}
}
