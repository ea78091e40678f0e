/*
 * Runs the app's top screen. On launch it checks for BLE support and an adapter, then either sends
 * a first-time user through help to the device list, or polls a background scan for the device
 * address saved in shared preferences before showing the title view. A Handler re-posts itself
 * every 100 ms to drive that polling, and onActivityResult continues after help, device selection
 * or the Bluetooth prompt. A tap on the title view opens a CustomView for the saved device; taps
 * and back return from it. The static preferences and static cView are also read by HelpActivity
 * and the nested option dialog, which edits two spinner settings and the chosen device.
 */
package ixdadex.LaughJudgement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ixdadex.HVC.BleDeviceSearch;

/**
 * トップ画面・オプションを実現するクラス
 */
public class MainActivity extends Activity {

	// デバッグ用タグ
	public static final String TAG = "LaughJudgement";

	// 定数定義
	private static final int ENDHELP = 1;	// ヘルプ画面遷移からの戻り(0x0001)
	private static final int SELECTDEVICE = 2; // デバイスリスト画面遷移からの戻り(0x0002)
	private static final int ENABLEBLUETOOTH = 3; // Bluetooth有効要求(0x0003)
	/**
	 * Poll interval of the top-screen Handler; with a cap of 50 polls the longest wait is about 5
	 * seconds.
	 */
	private static final long DELAY_MILLIS = 100;

	// メンバ変数
	private BleDeviceSearch	bleSearch = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Static so the static OptionDialogFragment can read nExecMode; set by onClick1 and set back
	 * to null whenever the title view is restored.
	 */
	private static CustomView	cView = null;	// 計測画面
	private TitleView			tView = null;	// トップ画面
	private Handler				myHandler = null;

	// データ保存
	public static SharedPreferences sharedpreferences = null;

	@SuppressWarnings("deprecation")
	@Override
    /**
     * このアクティビティが作成された時に呼び出されるクラス
     * @param savedInstanceState 前に保存した状態を保持するためのパラメータ
     */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // オプションデータの読み込み
		sharedpreferences = getSharedPreferences("content01", Context.MODE_PRIVATE);

		// スマートフォンがBLEをサポートするかどうかのチェック
		if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) == false )
		{
			// BLE非対応メッセージを表示して終了
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			// finish() does not stop this method, so the return keeps the rest of onCreate from
			// running.
			return;
		}

		// BluetoothAdapterの初期化
		final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService( Context.BLUETOOTH_SERVICE );
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if( mBluetoothAdapter == null )
		{
			//終了
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			// All further setup sits in the else branch, so with no adapter no handler or view is
			// created.
			finish();
		}
		else
		{
			// Bluetooth機能を有効にする
			if( mBluetoothAdapter.isEnabled() == false )
			{
		        // 有効化出来ていなかった場合
				Intent enableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
				// Setup below continues at once without waiting for the user's answer; a refusal
				// arrives later as ENABLEBLUETOOTH and closes the activity.
				startActivityForResult(enableIntent, ENABLEBLUETOOTH);
			}

			// 初回起動時以外はBLEデバイスを事前に検索する
			final int fInitial = Integer.parseInt( sharedpreferences.getString("INITIAL", "0") );
			// INITIAL stays "0" until a device is picked from the device list, so on a first run
			// bleSearch stays null; each use of it below sits behind a fInitial check or a null
			// check.
			if( fInitial != 0 ){
				bleSearch = new BleDeviceSearch( getApplicationContext() );
			}

			// トップ画面スタート
			myHandler = new Handler()
			{
				private int mCount = 0;

				@Override
				public void handleMessage(Message msg)
				{
					// mCount is a field of this anonymous Handler, so it keeps counting across
					// every re-posted message.
					mCount++;
					// On a first run the counter jumps to 50 so a single pass decides at once,
					// without scanning.
					if( fInitial == 0 ){
						mCount = 50;
					}

					// プリファレンスにアドレスが残っているかどうか
					String deviceAddress = sharedpreferences.getString("DeviceAddress", "");

					// デバイスの検出が終わったかどうか
					if( fInitial != 0 && deviceAddress.isEmpty() == false ){
						List<BluetoothDevice> deviceList;
						boolean deviceFound = false;
		
						// デバイスの検出状況を取得
						deviceList = bleSearch.getDevices();
		
						// Example: the saved device appears by poll 3; since 3 < 10 the loop
						// breaks and polling goes on until poll 10, where mCount becomes 50. If it
						// first appears at poll 20, polling ends on that poll. If it never
						// appears, the address is cleared on each poll and polling runs until poll
						// 50.
						for( BluetoothDevice device : deviceList ){
							// HVCデバイスのアドレスと一致するか
							if( deviceAddress.equals(device.getAddress()) ){
								deviceFound = true;
								if( mCount < 10 ){
									break;
								}
								// 無条件検出
								mCount = 50;
								break;
							}
						}
		
						// HVCデバイスが検出されなかったらデバイスがないのと同じ
						if( deviceFound == false ){
							// Only the local copy is cleared; the saved preference stays while the
							// device list is opened.
							deviceAddress = "";
						}
					}

					if( mCount < 50 ){
						// 再処理のアンコール
						sendEmptyMessageDelayed(0, DELAY_MILLIS);
					}else{
						// デバイスの検出を止める
						if( fInitial != 0 ){
							// Scanning stops once polling ends, whatever the outcome.
							bleSearch.stopDeviceSearch( getApplicationContext() );
						}

						// デバイスが見つからなかった時
						if( deviceAddress.isEmpty() ){
							// デバイスの選択からやり直し
							// デバイス選択画面へ遷移
							Intent newIntent = new Intent(MainActivity.this, DeviceListActivity.class);
							// The result returns as SELECTDEVICE, which either saves the choice or
							// shows an error whose button closes the app.
							startActivityForResult(newIntent, SELECTDEVICE);
						}
						else{
							// トップ画面の設定
							tView = new TitleView(getApplicationContext());
							setContentView(tView);
						}
					}
				}
			};

			// トップ画面に背景表示
			tView = new TitleView(getApplicationContext());
			// The title view is shown at once as a backdrop while help or polling runs; a new
			// TitleView replaces it when polling finds the device.
			setContentView(tView);

	        if( fInitial == 0 )
	        {
	        	// ヘルプ画面に遷移
				Intent newIntent = new Intent(this, HelpActivity.class);
				// On a first run polling is not started here; the ENDHELP result starts it after
				// help closes.
				startActivityForResult(newIntent, ENDHELP);
	        }else{
				// 少し後でトップ画面スタート
				myHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
	        }
		}
	}

	/**
	 * 画像を表示するデバイスのサイズに合わせて縮小表示するメソッド
	 * @param activity 画像を表示する対象のアクティビティ
	 * @param res 画像データ
	 * @param rate 縮小サイズの割合 (0-1.0)
	 * @return 生成されたビットマップ
	 */
	Bitmap resizeBitmapToDisplaySize(Activity activity, int res, float rate) {

	    // 画像を表示
		// 4分の1サイズのJPEGロード
	    BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// Sample size 4 cuts each side to a quarter before scaling.
		options.inSampleSize = 4;
		Bitmap b = BitmapFactory.decodeResource(getResources(), res, options);

	    // ビットマップサイズ取得
	    int srcWidth = b.getWidth();
	    int srcHeight = b.getHeight();

	    // 拡大縮小用マトリクスを生成
	    Matrix matrix = new Matrix();

	    // ディスプレイサイズを取得
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    float screenWidth = metrics.widthPixels;
	    float screenHeight = metrics.heightPixels;

	    float scaleVal;		// 拡大率
	    // The smaller ratio is used so the whole image fits inside rate times the screen, keeping
	    // its aspect ratio; e.g. a 400x300 bitmap on a 1080x1920 screen with rate 0.5 gives scaleW
	    // 1.35 and scaleH 3.2, so the result is 540x405.
	    float scaleW = (screenWidth * rate) / srcWidth;
	    float scaleH = (screenHeight * rate) / srcHeight;

	    // 縦長か横長か判定
	    if(scaleW < scaleH) {
	        scaleVal = scaleW;
	    } else {
	        scaleVal = scaleH;
	    }

	    // 拡大縮小のスケールをセット
	    matrix.postScale(scaleVal, scaleVal);

	    // ビットマップ生成
	    b = Bitmap.createBitmap(b, 0, 0, srcWidth, srcHeight, matrix, true);

	    return b;
	}

	@Override
    /**
     * 結果を呼び出し元アクティビティに返すために呼び出されるメソッド
     * @param requestCode 呼び出し元アクティビティ
     * @param resultCode 結果コード
     * @param data 結果のIntentオブジェクト
     */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    	case ENDHELP:
    		// ヘルプ画面からの復帰

    		// 初回起動時のみトップ画面の処理を開始する
			int fInitial = Integer.parseInt( sharedpreferences.getString("INITIAL", "0") );
			// On a first run INITIAL is still "0", so this starts the one-pass handler that leads
			// on to the device list; otherwise the check keeps a second polling chain from
			// starting.
			if( fInitial == 0 )
			{
				// 少し後でトップ画面スタート
				myHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
			}
    		break;
		case SELECTDEVICE:
			// A canceled device list, or one with no data, falls to the else branch.
			if (resultCode == Activity.RESULT_OK && data != null) {
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
				Log.d(TAG,"... onActivityResultdevice.address==" + btDevice);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				// INITIAL "1" marks first-run setup done, so the next launch scans for this
				// address and skips the help opening picture.
				editor.putString( "INITIAL", "1" );
				editor.putString( "DeviceName", btDevice.getName() );
				editor.putString( "DeviceAddress", deviceAddress );
	            editor.commit();

	            // トップ画面スタート
	            tView = new TitleView(getApplicationContext());
	            setContentView(tView);
	    		}
			else{
					// デバイス表示
		    		TextView tv = new TextView( this );

		    		// リンクを有効に
		    		tv.setMovementMethod( LinkMovementMethod.getInstance() );

		    		// HTMLで表示する文字をバインド
		    		String str = getString( R.string.popup_nodevmes );
		    		String str2 = getString( R.string.popup_nodevmes2 );
		    		String url = getString( R.string.popup_nodevurl );
		    		String url2 = getString( R.string.popup_nodevurl2 );

		    		// The two message strings and a link made from the URL resources are joined as
		    		// HTML; LinkMovementMethod above makes the link tappable.
		    		CharSequence link = Html.fromHtml("<p>"+str+"<br/>"+ str2 +"<a href=\""+url+"\">"+url2+"</a></p>");

		    		// エラーポップアップ文字列をTextViewに表示
		    		tv.setText(link);
		    		// With setCancelable(false), the OK button, which closes the app, is the only
		    		// way out.
		    		new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.popup_error)
					.setView(tv)
		    		.setPositiveButton(R.string.popup_ok,new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				// アプリを終了
		    				finish();
		    			}
		    		})
		    		.setCancelable(false)
		    		.show();
				}
    		break;
		// A refused enable request closes the app with the same not-supported toast.
		case ENABLEBLUETOOTH:
			// 有効化出来ていなかった場合
			if (resultCode != RESULT_OK) {
			    // 終了
			    Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			    finish();
			}
			break;
		}
	}

	/**
     * ビューをタップした時に呼び出されるメソッド
     * @param v viewインタフェース
     */
    public void onClick1( View v ){
		// Acts only once a title view exists; onTouchEvent also calls this with a null view.
		if( tView != null )
		{
			// 設定されているデバイスアドレスを得る
            String deviceAddress = sharedpreferences.getString("DeviceAddress", "");
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The device is rebuilt from the saved address on each tap, so a device picked in the
            // option dialog is used on the next tap.
            BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);

			// カスタムビューを生成して表示
			cView = new CustomView(this, btDevice);
			setContentView(cView);
		}
    }

    /**
     * オプションボタンが押された時に呼ばれるメソッド
     * @param v viewインタフェース
     */
    public void onOptionClick1( View v ){
    	// 実行中はオプションは呼び出さない
    	if( cView == null || cView.nExecMode != 1 ){
			// The dialog is withheld only while cView.nExecMode is 1; being non-cancelable, it
			// closes only through its OK button.
			DialogFragment newFragment = new OptionDialogFragment();
			newFragment.setCancelable( false );
    		newFragment.show( getFragmentManager(), getString(R.string.imageButton1) );
    	}
    }

    /**
     * トーストを表示するメソッド
     * @param str 表示する文字列
     */
    public void showToast(final String str){
    	// トーストを表示
        runOnUiThread(new Runnable() {
            public void run() {
                // runOnUiThread lets any thread call showToast; the Runnable runs at once when
                // already on the UI thread.
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    /**
     * オプションメニューを生成する時に呼ばれるメソッド
     * @param menu メニュー要素
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.layout.main_menu, menu);
        return true;
    }

    @Override
    /**
     * オプション項目が選択されたときに呼ばれるメソッド
     * @param item メニューで選択された項目
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean b = false;
        switch (item.getItemId()) {
            case R.id.item1:
            	// The menu item opens the same dialog under the same nExecMode check.
            	onOptionClick1( null );
        	    b = true;
                break;
            default:
        	    b = super.onOptionsItemSelected(item);
                break;
            }
        return b;
    }

	/**
     * 制御リスナーが検出した際に呼び出されるメソッド
     * @param event 状態変化を引き起こした画面上のポイントイベントの各要素
     */
    public boolean onTouchEvent( MotionEvent event ) {
	    Log.d(TAG, "X:" + event.getX() + ",Y:" + event.getY());
	    switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		    // タッチ画面が押された場合のアクションを記述
		    Log.d(TAG, "getAction()ACTION_DOWN");
		    break;
		// A finger lift either asks the CustomView whether it is finished, going back to the title
		// view and dropping it if so, or, on the title screen, starts a CustomView through
		// onClick1.
		case MotionEvent.ACTION_UP:
		    // タッチ画面から指が離された場合のアクションを記述
		    Log.d(TAG, "getAction()ACTION_UP");

		    // カスタムビューが生成されていたら
		    if( cView != null ){
				// カスタムビューが終了を返した時だけ終了
				if ( cView.onTouchEvent() ){
					// トップ画面に戻す
					setContentView(tView);

					// カスタムビューを開放
					cView.onDetachedFromWindow();
					// Clearing the static reference marks the title screen as active again for
					// onOptionClick1, onBackPressed and the option dialog.
					cView = null;
				}
			}
		    else
		    {
				// カスタムビューが生成されていなかったら
				// ビューをタップ
				if( tView != null )
				{
					// 指が離されたら起動
					onClick1( null );
				}
		    }
		    break;
		case MotionEvent.ACTION_MOVE:
		    // タッチ画面から指が移動された場合のアクションを記述
		    Log.d(TAG, "getAction()ACTION_MOVE");
		    break;
		case MotionEvent.ACTION_CANCEL:
		    // タッチ操作がキャンセルされた場合のアクションを記述
		    Log.d(TAG, "getAction()ACTION_CANCEL");
		    break;
		default:
		    break;
	    }
	    return true;
    }

    @Override
    /**
     * 戻るキーが押された時に呼び出されるメソッド
     */
    public void onBackPressed() {
		// Until a title view exists, back is ignored entirely, so it cannot close the activity
		// during startup.
		if ( tView != null )
		{
			if ( cView != null ) {
				// トップ画面に戻す
				setContentView(tView);

				// カスタムビューを開放
				cView.onDetachedFromWindow();
				cView = null;
			} else {
				//アプリケーションの終了
				finish();
			}
		}
	}

	@Override
     /**
      * このアクティビティが破棄される時に呼び出されるクラス
      */
	public void onDestroy() {
		super.onDestroy();

		// デバイス検索の待ちと検索を止める
		if( myHandler != null ){
			// Removing queued polls keeps handleMessage from opening screens or using bleSearch
			// after the activity is gone.
			myHandler.removeMessages(0);
		}
		if( bleSearch != null ){
			bleSearch.stopDeviceSearch( getApplicationContext() );
		}
	}

	/**
	 * オプションダイアログを表示するクラス
	 *
	 */
	public static class OptionDialogFragment extends DialogFragment {

		/**
		 * Kept as a field so the Runnable posted in onActivityResult can show a newly chosen
		 * device name.
		 */
		TextView	selectText = null;

		@Override
	    /**
	     * ダイアログが作成された時に呼び出されるメソッド
	     * @param savedInstanceState 前に保存した状態を保持するためのパラメータ
	     * @return ダイアログインタフェース
	     */
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			@SuppressLint("InflateParams")			// Lintのエラーを消す
			final View content = inflater.inflate( R.layout.option, null );
			builder.setView( content );

	    	// ドロップダウンリスト
	        final Spinner selectSpinner1 = (Spinner)content.findViewById(R.id.spinner1);
	        // OPTION1 defaults to position 0 and OPTION2 to position 1 until OK first saves them.
	        final Spinner selectSpinner2 = (Spinner)content.findViewById(R.id.spinner2);

	        // 選択データを設定
	        selectSpinner1.setSelection( sharedpreferences.getInt("OPTION1", 0 ) );
	        // 選択データを設定
	        selectSpinner2.setSelection( sharedpreferences.getInt("OPTION2", 1 ) );

	        // デバイス名
	        selectText = (TextView)content.findViewById( R.id.TextView04 );
	        // Shows the stored device name, or an empty label if none was saved.
	        selectText.setText( sharedpreferences.getString("DeviceName", "" ) );

	        // デバイス選択ボタン
	        Button selectButton = (Button)content.findViewById( R.id.btn_select );

	        // RUNNING時は押せない
	        if( cView != null && cView.nExecMode < 2 ){
	        	// The device button is disabled while a CustomView is shown with nExecMode below
	        	// 2; with no CustomView it stays enabled.
	        	selectButton.setEnabled( false );
	        } else {
		        selectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// デバイス選択画面へ遷移
						 Intent newIntent = new Intent(getActivity(), DeviceListActivity.class);
						 // Started from the fragment, so the result comes back to this fragment's
						 // onActivityResult, not the activity's.
						 startActivityForResult(newIntent, SELECTDEVICE);
					}
				} );
	        }

	        // ヘルプボタン
	        Button helpButton = (Button)content.findViewById( R.id.btn_help );
	        helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ヘルプ画面に遷移
					Intent newIntent = new Intent(getActivity(), HelpActivity.class);
					// The ENDHELP result also lands in this fragment, which has no case for it, so
					// returning from help changes nothing here.
					startActivityForResult(newIntent, ENDHELP);
				}
			} );

			// ボタンに対するリスナの登録
			builder.setNegativeButton( "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog,int which) {

					 // データを保存
					 SharedPreferences.Editor editor = sharedpreferences.edit();
		             // Spinner positions are written only when OK is pressed; commit() writes them
		             // synchronously.
		             editor.putInt( "OPTION1", selectSpinner1.getSelectedItemPosition() );
		             editor.putInt( "OPTION2", selectSpinner2.getSelectedItemPosition() );
		             editor.commit();
				}
			} );

	        return builder.create();
	    }

		@Override
		public void onActivityResult( int requestCode, int resultCode, Intent data ) {
	    	switch(requestCode) {
			case SELECTDEVICE:
				// Unlike the activity's SELECTDEVICE handling, INITIAL is left unchanged, and a
				// canceled choice keeps the old device.
				if (resultCode == Activity.RESULT_OK && data != null) {

					// BLE接続デバイス
					String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);

					Log.d(TAG,"... onActivityResultdevice.address==" + btDevice);

					// データ保存
					 SharedPreferences.Editor editor = sharedpreferences.edit();
					 editor.putString( "DeviceName", btDevice.getName() );
					 editor.putString( "DeviceAddress", deviceAddress );
		             editor.commit();

					// 非同期に編集ボックスを変更
					Handler h = new Handler();
					// A Handler made on the main thread runs this after the callback returns,
					// updating the label there.
					h.post(new Runnable(){
						public void run() {
							// 状態を変更
						    selectText.setText( sharedpreferences.getString("DeviceName", "" ) );

						    // LOG書き出し
						    CharSequence str = selectText.getText();
						    Log.d(TAG,"setText(" + str + ")" );
						}
					});
				}
				break;
	    	}
		}
	}
}
