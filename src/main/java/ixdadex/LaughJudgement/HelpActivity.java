/*
 * Shows a paged help screen. It starts with an opening picture, then shows page images decoded at
 * half size in one ImageView, and the [次へ] button or a finger lift moves to the next page until
 * the last page closes the activity. The field mHelpPage holds the drawable resource ID of the
 * page on screen, or 0 while the opening picture is up, so onClick2 must run before onClickNext
 * does anything. When MainActivity's shared preferences show INITIAL is not 0, the opening picture
 * is skipped and page one shows at once.
 */
package ixdadex.LaughJudgement;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * ヘルプ画面を実現するクラス
 *
 */
public class HelpActivity extends Activity {

    // デバッグ用タグ
    public static final String TAG = "LaughJudgement";

	// 使い方画面のレイアウト番号
	private int mHelpPage = 0;	// 0:使い方画面OFF、それ以外:使い方画面ON

	@Override
    /**
     * このアクティビティが作成された時に呼び出されるクラス
     * @param savedInstanceState 前に保存した状態を保持するためのパラメータ
     */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

    	// ビットマップの表示モードを設定
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // A sample size of 2 decodes every second pixel in each direction, giving a quarter of the
        // full pixel count; every page here uses the same setting.
        options.inSampleSize = 2;	// JPEGデコード結果縮小

    	// 使い方画面OFF
        mHelpPage = 0;

        // 使い方画像を読み込み
        Bitmap bitmapHelp = BitmapFactory.decodeResource(getResources(), R.drawable.tsukaikata_top_android, options);

        // 使い方画像を表示
        ImageView iv = (ImageView)findViewById(R.id.imageView1);
        // The opening picture is loaded but kept hidden while imageView2 shows; onClick2 swaps
        // which of the two is visible.
        iv.setVisibility(ImageView.INVISIBLE);
        iv.setImageBitmap( bitmapHelp );

        // 初回起動時以外ははじめからの表示を行う
        int fInitial = Integer.parseInt( MainActivity.sharedpreferences.getString("INITIAL", "0") );
        // MainActivity.sharedpreferences is static and is only filled in MainActivity.onCreate, so
        // this read depends on that activity having been created first; INITIAL becomes "1" after
        // a device is chosen there.
        if( fInitial != 0 )
        {
            // [次へ]のイベントを呼ぶ
            onClick2( null );
        }
	}

    /**
     * [次へ]を押したときに呼び出されるメソッド
     * @param v viewインタフェース
     */
	public void onClick2( View v ){

    	// ビットマップの表示モードを設定
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 2;	// JPEGデコード結果縮小

    	// 使い方画像 ON
		mHelpPage = R.drawable.tsukaikata_01;

        // 使い方画像 ON
        Resources res = getResources();
        // Starts the page sequence at tsukaikata_01; v is never read, so onCreate can pass null.
        Bitmap bitmapHelp = BitmapFactory.decodeResource(res, mHelpPage, options);

        // 使い方画像 ON
        ImageView iv = (ImageView)findViewById(R.id.imageView1);
        iv.setVisibility(ImageView.VISIBLE);
        iv.setImageBitmap( bitmapHelp );

        // 背景画像の表示を止める
        ImageView iv1 = (ImageView)findViewById(R.id.imageView2);
        iv1.setVisibility(ImageView.INVISIBLE);

        // [リトライ]を非表示
        ImageButton ib = (ImageButton)findViewById(R.id.imageButton2);
        ib.setVisibility( ImageButton.INVISIBLE );

        // [はじめからの表示]を非表示にする
        ImageButton ib1 = (ImageButton)findViewById(R.id.imageButton3);
        ib1.setVisibility( ImageButton.INVISIBLE );

        // [次へ]を表示する
        ImageButton ib2 = (ImageButton)findViewById(R.id.imageButtonNext);
        // After this, the opening-picture buttons are hidden and only [次へ] remains for moving
        // forward.
        ib2.setVisibility( ImageButton.VISIBLE );
    }

    /**
     * [戻る]を押したときに呼び出されるメソッド
     * @param v viewインタフェース
     */
    public void onClick3( View v ){
	    // ひとつ前の画面に戻る
	    onBackPressed();
    }

    /**
     * 使い方画面の次のページを表示するメソッド
     * @param v viewインタフェース
     */
    public void onClickNext( View v ){

    	// 使い方画面が表示されていない時は処理しない
    	if( mHelpPage > 0 ){

        	// ビットマップの表示モードを設定
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Pages advance by adding 1 to a resource ID, so the drawables tsukaikata_01 to
            // tsukaikata_08 must have consecutive IDs; from tsukaikata_08 the increment passes
            // that ID and the activity closes instead of decoding.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 2;	// JPEGデコード結果縮小

            // 次のページを表示
        	mHelpPage++;

        	// 画面終了チェック(最終ページのリソースIDを超えたら終了)
    		if( mHelpPage > R.drawable.tsukaikata_08 ){
    			// ひとつ前の画面に戻る
    			onBackPressed();
    		}else{
        		// イメージビュー取得
                ImageView iv = (ImageView)findViewById(R.id.imageView1);

    			Resources res = getResources();
    			// Replaces the shown bitmap; visibility was already set by onClick2.
    			Bitmap bitmapHelp = BitmapFactory.decodeResource(res, mHelpPage, options);
    	        iv.setImageBitmap( bitmapHelp );
    		}
    	}
    }

    /**
     * 制御リスナーが検出した際に呼び出されるメソッド
     * @param event 状態変化を引き起こした画面上のポイントイベントの各要素
     */
    public boolean onTouchEvent(MotionEvent event) {
	    Log.d(TAG, "X:" + event.getX() + ",Y:" + event.getY());
	    switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		    // タッチ画面が押された場合のアクションを記述
		    Log.d(TAG, "getAction()ACTION_DOWN");
		    break;
		// A finger lift not taken by a view acts like [次へ]; while mHelpPage is still 0 the call
		// does nothing.
		case MotionEvent.ACTION_UP:
		    // タッチ画面から指が離された場合のアクションを記述
			onClickNext( null );
		    Log.d(TAG, "getAction()ACTION_UP");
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

    /**
     * キャンセルされた時に呼び出されるメソッド
     */
    public void onBackPressed() {
        // ひとつ前の画面に戻る
		// 1.呼び出し元のアクティビティにキャンセルの結果を返す
		// 2.アクティビティを終了
    	finish();
	}

    /**
     * このアクティビティが破棄される時に呼び出されるメソッド
     */
    public void onDestroy() {
		super.onDestroy();
	}
}
