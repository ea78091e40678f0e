/*
 * Stand-in for the HVC camera SDK, which no registry serves; the camera itself is a device and is
 * not rebuilt. The link is a real GATT link to the device; the faces in front of the camera are
 * the list FACES, which a test or a run fills.
 */
package ixdadex.HVC;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class HVC_BLE {
	/** The faces in front of the camera; empty means no face */
	public static final List<HVC_RES.FaceResult> FACES = new ArrayList<HVC_RES.FaceResult>();
	/** Time the camera takes for one detection frame */
	public static final long FRAME_MILLIS = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HVC_PRM cameraParam = new HVC_PRM();
	private HVCBleCallback callback = null;
	private BluetoothGatt gatt = null;
	private boolean linked = false;

	public void setCallBack(HVCBleCallback callback) {
		this.callback = callback;
	}

	public void connect(Context context, BluetoothDevice device) {
		gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				final boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
				linked = connected;
				answer(0, new Runnable() {
					public void run() {
						if (connected) {
							callback.onConnected();
						} else {
							callback.onDisconnected();
						}
					}
				});
			}
		});
	}

	public void getParam(final HVC_PRM param) {
		final int nRet = linked ? 0 : -1;
		answer(0, new Runnable() {
			public void run() {
				if (nRet == 0) {
					copy(cameraParam, param);
				}
				callback.onPostGetParam(nRet, (byte) 0);
			}
		});
	}

	public void setParam(HVC_PRM param) {
		final int nRet = linked ? 0 : -1;
		if (nRet == 0) {
			copy(param, cameraParam);
		}
		answer(0, new Runnable() {
			public void run() {
				callback.onPostSetParam(nRet, (byte) 0);
			}
		});
	}

	public void execute(int inExec, final HVC_RES result) {
		answer(FRAME_MILLIS, new Runnable() {
			public void run() {
				int nRet = linked ? 0 : -1;
				result.face.clear();
				if (nRet == 0) {
					for (HVC_RES.FaceResult f : FACES) {
						if (f.size >= cameraParam.face.MinSize && f.size <= cameraParam.face.MaxSize
								&& f.confidence >= cameraParam.face.Threshold) {
							result.face.add(f);
						}
					}
				}
				callback.onPostExecute(nRet, (byte) 0);
			}
		});
	}

	/** Closes the link; nothing reaches the callback after it. */
	@Override
	public void finalize() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		linked = false;
	}

	private void answer(long delayMillis, final Runnable reply) {
		handler.postDelayed(new Runnable() {
			public void run() {
				if (gatt != null) {
					reply.run();
				}
			}
		}, delayMillis);
	}

	private static void copy(HVC_PRM from, HVC_PRM to) {
		to.face.MinSize = from.face.MinSize;
		to.face.MaxSize = from.face.MaxSize;
		to.face.Threshold = from.face.Threshold;
	}
}
