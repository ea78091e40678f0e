/*
 * Stand-in for the HVC camera SDK, which no registry serves. A Bluetooth LE search through
 * Android's scanner.
 */
package ixdadex.HVC;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceSearch {
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			synchronized (devices) {
				if (!devices.contains(result.getDevice())) {
					devices.add(result.getDevice());
				}
			}
		}
	};

	public BleDeviceSearch(Context context) {
		BluetoothLeScanner scanner = scanner(context);
		if (scanner != null) {
			scanner.startScan(scanCallback);
		}
	}

	/** The devices found so far, each once */
	public List<BluetoothDevice> getDevices() {
		synchronized (devices) {
			return new ArrayList<BluetoothDevice>(devices);
		}
	}

	public void stopDeviceSearch(Context context) {
		BluetoothLeScanner scanner = scanner(context);
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	/** Android's scanner, which is null while Bluetooth is off */
	private static BluetoothLeScanner scanner(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager.getAdapter().getBluetoothLeScanner();
	}
}
