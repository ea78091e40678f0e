/*
 * Shows the Bluetooth LE devices that a BleDeviceSearch finds and returns the address of the
 * tapped device to the activity that started this one. onCreate builds the list, wires the tap,
 * retry and cancel controls, and calls startSearch. After that, a Handler message polls the search
 * every 100 ms, adds any device not yet in the adapter, and posts itself again. Tap, cancel and
 * back all leave through endSearch, which stops the polling and the scan before it sets the result
 * and finishes.
 */
package ixdadex.LaughJudgement;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ixdadex.HVC.BleDeviceSearch;

/**
 * デバイス選択画面を実現するクラス
 */
public class DeviceListActivity extends Activity {

	// 定数定義
	private static final long DELAY_MILLIS = 100;

	// メンバ変数
	private BleDeviceSearch bleSearch = null;
	/**
	 * Holds each device at most once, because the Handler checks getPosition, which matches by
	 * equals, before it adds a device.
	 */
	private ArrayAdapter<BluetoothDevice> deviceAdapter = null;

	// 検出されたデバイスを一覧に反映する
	private final Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// getDevices returns everything found so far, so each tick walks the whole list. A
			// device that is still reported 100 ms later stays a single row because it is already
			// in the adapter.
			for( BluetoothDevice device : bleSearch.getDevices() ){
				if( deviceAdapter.getPosition(device) < 0 ){
					deviceAdapter.add(device);
				}
			}
			// Posting again keeps the poll running until stopSearch removes the pending what=0
			// message.
			sendEmptyMessageDelayed(0, DELAY_MILLIS);
		}
	};

	@Override
	/**
	 * このアクティビティが作成された時に呼び出されるクラス
	 * @param savedInstanceState 前に保存した状態を保持するためのパラメータ
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// デバイス名とアドレスの一覧
		deviceAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.device_element) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list hands one in and inflates a new row only
				// when convertView is null.
				View v = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.device_element, parent, false);
				BluetoothDevice device = getItem(position);
				((TextView)v.findViewById(R.id.name)).setText(device.getName());
				((TextView)v.findViewById(R.id.address)).setText(device.getAddress());
				return v;
			}
		};
		ListView lv = (ListView)findViewById(R.id.new_devices);
		lv.setAdapter(deviceAdapter);

		// デバイスをタップしたら選択結果を返す
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// Only the address string goes back under EXTRA_DEVICE, not the device object.
				data.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceAdapter.getItem(position).getAddress());
				endSearch(RESULT_OK, data);
			}
		});

		// [リトライ] 一覧を消して検索し直す
		findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stopping first drops the pending poll and the old scan callback before
				// startSearch replaces bleSearch, so the old scan's callback is no longer
				// registered.
				stopSearch();
				deviceAdapter.clear();
				startSearch();
			}
		});

		// [キャンセル]
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endSearch(RESULT_CANCELED, null);
			}
		});

		startSearch();
	}

	@Override
	/**
	 * 戻るキーが押された時に呼び出されるメソッド
	 */
	public void onBackPressed() {
		endSearch(RESULT_CANCELED, null);
	}

	/**
	 * BLEデバイスの検索を開始するメソッド
	 */
	private void startSearch() {
		// The new search starts scanning in its constructor, and the first poll follows 100 ms
		// later.
		bleSearch = new BleDeviceSearch(getApplicationContext());
		myHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
	}

	/**
	 * BLEデバイスの検索を止めるメソッド
	 */
	private void stopSearch() {
		// Removing what=0 stops the Handler from polling a search that is being stopped.
		myHandler.removeMessages(0);
		bleSearch.stopDeviceSearch(getApplicationContext());
	}

	/**
	 * 検索を止めて結果を呼び出し元に返すメソッド
	 * @param resultCode 結果コード
	 * @param data 結果のIntentオブジェクト
	 */
	private void endSearch(int resultCode, Intent data) {
		// Stopping before finish means no scan or poll outlives the activity.
		stopSearch();
		setResult(resultCode, data);
		finish();
	}
}
