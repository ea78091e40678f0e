package ixdadex.LaughJudgement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** The phone that the tests hold: Bluetooth LE, the camera's address and a finger. */
final class Phone {
	static final String CAMERA = "00:11:22:33:44:55";

	static SharedPreferences prefs() {
		// Must be the name the app saves under, or these reads see nothing the app wrote.
		return RuntimeEnvironment.getApplication().getSharedPreferences("content01", Context.MODE_PRIVATE);
	}

	/** A phone with Bluetooth LE, and Bluetooth on or off. */
	static BluetoothAdapter bluetooth(boolean on) {
		// The feature must be set before launch, or the app toasts and finishes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(on);
		return adapter;
	}

	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	static ShadowBluetoothLeScanner scanner() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
	}

	/** The device answers the scans that run now and later. */
	static void found(BluetoothDevice device) {
		ScanResult result = new ScanResult(device, null, -50, 0);
		// addScanResult answers the scans started later; the loop below answers those already
		// running.
		scanner().addScanResult(result);
		for (ScanCallback callback : scanner().getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** A later run whose search finds the camera: the title is on screen. */
	static MainActivity title() {
		bluetooth(true);
		// A later run with the camera saved as "HVC", the name the options dialog shows.
		prefs().edit().putString("INITIAL", "1").putString("DeviceName", "HVC").putString("DeviceAddress", CAMERA).commit();
		found(device(CAMERA, "HVC"));
		MainActivity activity = launch().get();
		// Lets the search find the camera and the title come up.
		idle(1000);
		return activity;
	}

	/** Taps the title and lets the camera link: the ready screen is on. */
	static CustomView game(MainActivity activity) {
		tap(activity);
		// Status 0, new state 2, connected.
		shadowOf(device(CAMERA, "HVC")).simulateGattConnectionChange(0, 2);
		idle(0);
		return (CustomView) content(activity);
	}

	static void idle(long millis) {
		// The main looper is paused; this moves its clock on and runs what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void tap(Activity activity) {
		long now = SystemClock.uptimeMillis();
		// Down and up at one time and place: a tap at (100, 100).
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
		idle(0);
	}

	static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Starts the activity that the given one started last, as the phone would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		// Robolectric only records started activities; this builds the recorded one with its
		// intent.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen of a 640x480 view, as the game draws it. */
	static Bitmap screen(View view) {
		// Fixes the size so the pixel positions in the tests mean the same place each time.
		view.layout(0, 0, 640, 480);
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static Bitmap art(int drawable, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable, options);
	}

	/** The colour in the middle of a picture. */
	static int colour(int drawable) {
		Bitmap bitmap = art(drawable, 1);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Lets the game's 15 s wait for the camera run out at once. */
	static void waitRunsOut() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Found by class name; interrupted again every 5 ms until the thread ends.
			while (thread.getClass().getName().endsWith("CustomView$WaitThread") && thread.isAlive()) {
				thread.interrupt();
				Thread.sleep(5);
			}
		}
		// Runs what the ended wait posted to the main thread.
		idle(0);
	}
}
