/*
 * Drives DeviceListActivity under Robolectric through the Phone helper, which feeds scan results
 * and advances the main looper clock so the 100 ms poll runs. The first test checks that a
 * repeated result gives one row, that retry empties the list and refills it from the scanner's
 * stored results, and that a tap returns the address with RESULT_OK. The second test checks
 * cancel. Both end by checking that no scan is left active.
 */
package ixdadex.LaughJudgement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The device list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceListActivityTest {

	@Test
	public void listsTheDevicesFoundAndReturnsTheOneTapped() {
		Phone.bluetooth(true);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView devices = (ListView) list.findViewById(R.id.new_devices);
		Phone.found(Phone.device("00:11:22:33:44:55", "HVC-C one"));
		Phone.found(Phone.device("66:77:88:99:AA:BB", "HVC-C two"));
		// The repeated address checks the duplicate rule: three results become two rows.
		Phone.found(Phone.device("00:11:22:33:44:55", "HVC-C one"));
		// 100 ms is exactly one poll tick.
		Phone.idle(100);
		assertEquals(2, devices.getCount());
		View second = devices.getAdapter().getView(1, null, devices);
		assertEquals("HVC-C two", ((TextView) second.findViewById(R.id.name)).getText().toString());
		assertEquals("66:77:88:99:AA:BB", ((TextView) second.findViewById(R.id.address)).getText().toString());

		list.findViewById(R.id.btn_retry).performClick();
		// Retry empties the list at once. Because Phone.found also stored each result with
		// addScanResult, the new scan reports them again and the next tick refills the list.
		assertEquals(0, devices.getCount());
		Phone.idle(100);
		assertEquals(2, devices.getCount());

		// Position 1 is the second device, whose address is checked in the result.
		devices.performItemClick(second, 1, 1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(list).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
		assertTrue(Phone.scanner().getActiveScans().isEmpty());
	}

	@Test
	public void cancelReturnsNothing() {
		Phone.bluetooth(true);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.findViewById(R.id.btn_cancel).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		assertTrue(Phone.scanner().getActiveScans().isEmpty());
	}
}
