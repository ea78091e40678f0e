/*
 * Runs a timed smile game: it connects to an HVC device over Bluetooth LE, keeps face detection
 * running, and draws an avatar, a smile bar and the laugh count on a 640x480 logical canvas. The
 * constructor starts the connection and shows a spinner, while a watchdog thread raises an error
 * dialog if setup has not finished about 15 seconds later. The device callbacks chain connect, get
 * parameters, set parameters and repeated execute; each result updates shared fields (nFace,
 * mFaceResult, nWallScore, nLaughCount) that onDraw reads on the UI thread. onTouchEvent and a
 * CountDownTimer move nExecMode from ready (0) to playing (1) to ending (2) and back to ready.
 */
package ixdadex.LaughJudgement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import ixdadex.HVC.HVCBleCallback;
import ixdadex.HVC.HVC_BLE;
import ixdadex.HVC.HVC_PRM;
import ixdadex.HVC.HVC_RES;

public class CustomView extends View {
	/**
	 * Uniform factor that onDraw recomputes each frame to fit the 640x480 logical layout inside
	 * the view without distortion.
	 */
	private float scale;
	public static final String TAG = "LaughJudgement";
	private Activity mActivity = null;
	
	/** waiting dialog*/
	private ProgressDialog progressDialog = null;
	/**
	 * Watchdog that shows a connection error if progressDialog is still non-null after its wait;
	 * dismissing and nulling the dialog elsewhere is what cancels it.
	 */
	private WaitThread waitThread = null;
	
	/**HVC-BLE object*/
	private HVC_BLE mHVCDevice = null;
	
	/**parameter of HVC*/
	private HVC_PRM mHVCParam = null;
	
	/**detection result of HVC*/
	private HVC_RES mHVCResult = null;
	/**lost count*/
    private int mLostCount;
    /**lost count detecting criteria*/
    private int mLostParam;
    /** Number of Face in mFaceResult */
  	private int nFace = 0;
  	
  	/** Face Detection Result (Max 35 faces) */
  	private HVC_RES.FaceResult[] mFaceResult = null;
  	
  	/** Bitmap of time number */
  	private Bitmap[] bitmapTime = new Bitmap[10];
  	/** Bitmap of back number */
  	private Bitmap[] bitmapSmall = new Bitmap[10];
  	/** Bitmap of ending number */
  	private Bitmap[] bitmapLarge = new Bitmap[10];
  	/** Bitmap of face smile and natural */
  	private Bitmap[] bitmapFace = new Bitmap[2];
  	/** Bitmap of no face */
  	private Bitmap bitmapNoFace = null;
  	/** Bitmap of back score bar */
  	private Bitmap bitmapBar = null;
  	/** Bitmap of back wall clear */
  	private Bitmap bitmapWall = null;
  	/** Bitmap of ending */
  	private Bitmap bitmapEnding = null;
  	/** Bitmap view width */
    private int bitmapWidth;
    /** Bitmap view height */
    private int bitmapHeight;
    /** Paint */
    private Paint paint = new Paint();
    /** Paint Destination rectangle */
    private Rect rcDst = new Rect();
    /** Paint Source rectangle */
    private Rect rcSrc = new Rect();
    /** Paint coordinate*/
	private Point nPos = new Point();
	/** Score Paint coordinate*/
	private Point scorePos = new Point();
	/** 0:stop, 1:start, 2:time over, 3:clear Main screen mode */
	public int nExecMode = -1;
	/** Smile score */
	private int nWallScore = 0;
	/** Laugh count */
	private int nLaughCount = 0;
	/** Game play timer */
	private long nUntilFinished = 0;
	/**
	 * Game countdown created on each start from ready mode; onTouchEvent cancels it before
	 * returning to ready, and detaching the view cancels it too.
	 */
	private CountDownTimer cTimer = null;
	/** True if view is attached to Window */
	private boolean isAttached = false;
	
	/**
	 * Created during construction, so it posts work to that thread's looper; the device callbacks
	 * use it to run back-navigation and invalidate().
	 */
	Handler handler = new Handler();
	
	public void showToast(String string) {
		handler.post(new Runnable() {
	        public void run() {
	        }
	    });
	}

	/**
	 ************************************************************
	 * @brief   Waiting thread class
	 ************************************************************
	 */
  	private class WaitThread extends Thread {
  		/** Waiting count */
		public int mCount = 0;

		/**
		 * Sleeps one second fifteen times; an interrupt is only logged and still counts as a tick,
		 * so the thread cannot be stopped early.
		 */
		@Override
		public void run() {
			do {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mCount++;
			} while (mCount < 15);
			// The dialog check runs on the UI thread, where the setup callbacks also clear
			// progressDialog, so the error is shown only if setup never finished.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						
						new AlertDialog.Builder(mActivity)
					    // タイトルを設定
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle(R.string.popup_error)
					    // メッセージを設定
					    .setMessage(R.string.popup_errmes)
					    // 肯定ボタンを設定
					    .setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
					        // Leaves the screen after the failure, since no detection loop was
					        // started.
					        public void onClick(DialogInterface dialog, int which){
					            mActivity.onBackPressed();
					        }
					    })
						.setCancelable(false)
						// ダイアログを表示
						.show();
					}
				}
			});
		}
	}
  	
  	/**
	 ************************************************************
	 * @brief   HVC/HVC-P Callback interface
	 ************************************************************
	 */
	private final HVCBleCallback hvcCallback = new HVCBleCallback()
	{
		@Override
		public void onConnected()
		{
			// Starts setup: reading the current parameters leads to onPostGetParam and then
			// onPostSetParam.
			showToast("Selected device has connected");
			/**Do something when the device is connected*/
		    
		    //get command
		    mHVCDevice.getParam(mHVCParam);
		}

		@Override
		public void onDisconnected()
		{
			showToast("Selected device has disconnected");
			// Nulling the dialog here also keeps WaitThread from showing its error after a
			// disconnect.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// return to the previous screen
			handler.post(new Runnable() {
			        public void run() {
			        	mActivity.onBackPressed();
			        }
			    });
		}

	    @Override
	    public void onPostGetDeviceName(byte data[])
	    {
	    	showToast("Get device name");
	    	/**Do something after device name was get.*/
	    }

	    // Last setup step: it enters ready mode and starts the first detection, which
	    // onPostExecute then keeps re-issuing.
	    @Override
	    public void onPostSetParam(int nRet, byte outStatus)
	    {
	    	showToast("Set parameters");
	    	/**Do something after parameters were setting.
	    	 *
	    	 */
	    	if (progressDialog != null)
			{
	    		// The dialog check makes this run only once, even if another setup callback
	    		// arrives later.
	    		nExecMode = 0;
				progressDialog.dismiss();
				progressDialog = null;
			    /**main method of making infinite loop to execute continuously*/
				mHVCDevice.execute(260, mHVCResult);		
			}
	    }

	    // On a successful read, it changes only the face size range and threshold and writes them
	    // back; on failure, it skips the write and starts detection with the device's current
	    // parameters.
	    @Override
	    public void onPostGetParam(int nRet, byte outStatus) {
	    	showToast("Get parameters");
	    	/**Do something after parameters were get
	    	 *
	    	 */
	    	if (nRet == 0 && outStatus == 0)
	    	{
	    		/**set parameter*/
	    		mHVCParam.face.MinSize = 100; 
	    		mHVCParam.face.MaxSize = 640;
	    		mHVCParam.face.Threshold = 100;
	    		mHVCDevice.setParam(mHVCParam);
	    	} else if (progressDialog != null) {
	    		// Same startup as onPostSetParam, so a failed parameter read still lets the game
	    		// run.
	    		nExecMode = 0;
				progressDialog.dismiss();
				progressDialog = null;
			    /**main method of making infinite loop to execute continuously*/
				mHVCDevice.execute(260, mHVCResult);				
			}
	    	
	    }
		
	    // Called once per detection. It copies the faces into mFaceResult, updates the smile score
	    // and laugh count while playing, and then either runs the next detection or releases the
	    // device.
	    @Override
		public void onPostExecute(int nRet, byte outStatus)
		{
	    	String str = "HVC Execute:\n";
	    	
	    	/**Do something after finishing detection*/
	    	if (nRet == 0 && outStatus == 0) {
	    		int size = mHVCResult.face.size();
	    		str += "Face Detect = " + String.format("%d\n", size);
	    		if (size > 0) {
	    			// Any detected face resets the miss counter; nFace ends equal to size after
	    			// the loop, so onDraw sees the new count.
	    			mLostCount = 0;
	    			nFace = 0;
	    			for (nFace = 0; nFace < size; nFace++) {
	    				mFaceResult[nFace] = mHVCResult.face.get(nFace);
	    				str += String.format("size = %d, x = %d, y = %d, conf = %d\n", mFaceResult[nFace].size, mFaceResult[nFace].posX, mFaceResult[nFace].posY, mFaceResult[nFace].confidence);
	    				// Scores and laughs change only while the timer runs (mode 1); in other
	    				// modes faces are still copied for the avatar.
	    				if (nExecMode == 1) {
		    				if(mFaceResult[nFace].exp.score > 0) {
		    					nWallScore = 0;
				    			str += String.format("expression : expression = %d, score = %d, degree = %d\n", mFaceResult[nFace].exp.expression, mFaceResult[nFace].exp.score, mFaceResult[nFace].exp.degree);
				    			// OPTION1 picks the laugh threshold: 0→60, 1→80, 2→100; any other
				    			// stored value is used as the threshold as it is.
				    			int nScore = MainActivity.sharedpreferences.getInt("OPTION1", 0);
				    			switch(nScore){
				    			case 0:
				    				nScore = 60;
				    				break;
				    			case 1:
				    				nScore = 80;
				    				break;
				    			case 2:
				    				nScore = 100;
				    				break;
				    			}
								//　Smile?
				    			if(mFaceResult[nFace].exp.expression == 2) {
				    				// When several faces are found, the last one with a positive
				    				// score sets the bar. Every detection at or above the
				    				// threshold adds one, so a smile held over three results
				    				// counts 3.
				    				nWallScore = mFaceResult[nFace].exp.score;
				    				if(nWallScore >= nScore)
				    					nLaughCount++;
				    			}
		    				}
	    				}
	    			}
	    		} else {
	    			// With no faces, nFace keeps its old value, so the last avatar stays on screen
	    			// until the miss limit below is passed.
	    			mLostCount++;	
	    		}
	    		// mLostParam is 0, so the first empty result gives mLostCount 1 > 0 and clears the
	    		// face and score at once.
	    		if (mLostParam < mLostCount) {
	    			nFace = 0;
	    			mLostCount=0;
	    			nWallScore = 0;
				}
	    		
	    	} else {
	    		str += "Error : " + String.format("ret = %d / status = 0x%02x\n", nRet, outStatus);
	    	}
		   Log.d(TAG, str);
		   
		   // isAttached is the loop's only stop condition: when it is false (after detach or after
		   // the ending screen is drawn), no new execute is issued and the device is released.
		   if(isAttached) {
			   mHVCDevice.execute(260, mHVCResult);
			   handler.post(new Runnable() {   
		           public void run() {
		        	   invalidate();
		           } 
		       });
		   } else {		   
			   // Releases the connection explicitly and drops the reference, so no later callback
			   // reuses it.
			   try {
				   mHVCDevice.finalize();
				   mHVCDevice = null;
			   } catch (Throwable e) {
				   e.printStackTrace();
			   }
		   }
		}
	};

	/**
	 ************************************************************
	 * @brief   Constructor
	 * @param   context [in] View Context
	 ************************************************************
	 */
	public CustomView(Context context, BluetoothDevice btDevice) {
		super(context);
		
		// The cast requires that the view be created with an Activity context; dialogs and back
		// navigation depend on it.
		mActivity = (Activity) getContext();
		mHVCParam = new HVC_PRM();
		mHVCResult = new HVC_RES();
		nFace = 0;
		// Holds at most 35 faces, matching the field's stated limit.
		mFaceResult = new HVC_RES.FaceResult[35];
		// A limit of 0 means one detection with no faces is enough to clear the display (see
		// onPostExecute).
		mLostParam = 0;
		mLostCount = 0;
		
		Resources res = this.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// Digit and face images are decoded at full size, while the ending image below is decoded
		// at a quarter of its width and height to save memory before it is stretched to full
		// screen.
		options.inSampleSize = 1;
		bitmapTime[0] = BitmapFactory.decodeResource(res, R.drawable.t0, options);
		bitmapTime[1] = BitmapFactory.decodeResource(res, R.drawable.t1, options);
		bitmapTime[2] = BitmapFactory.decodeResource(res, R.drawable.t2, options);
		bitmapTime[3] = BitmapFactory.decodeResource(res, R.drawable.t3, options);
		bitmapTime[4] = BitmapFactory.decodeResource(res, R.drawable.t4, options);
		bitmapTime[5] = BitmapFactory.decodeResource(res, R.drawable.t5, options);
		bitmapTime[6] = BitmapFactory.decodeResource(res, R.drawable.t6, options);
		bitmapTime[7] = BitmapFactory.decodeResource(res, R.drawable.t7, options);
		bitmapTime[8] = BitmapFactory.decodeResource(res, R.drawable.t8, options);
		bitmapTime[9] = BitmapFactory.decodeResource(res, R.drawable.t9, options);
		
		bitmapSmall[0] = BitmapFactory.decodeResource(res, R.drawable.s0, options);
		bitmapSmall[1] = BitmapFactory.decodeResource(res, R.drawable.s1, options);
		bitmapSmall[2] = BitmapFactory.decodeResource(res, R.drawable.s2, options);
		bitmapSmall[3] = BitmapFactory.decodeResource(res, R.drawable.s3, options);
		bitmapSmall[4] = BitmapFactory.decodeResource(res, R.drawable.s4, options);
		bitmapSmall[5] = BitmapFactory.decodeResource(res, R.drawable.s5, options);
		bitmapSmall[6] = BitmapFactory.decodeResource(res, R.drawable.s6, options);
		bitmapSmall[7] = BitmapFactory.decodeResource(res, R.drawable.s7, options);
		bitmapSmall[8] = BitmapFactory.decodeResource(res, R.drawable.s8, options);
		bitmapSmall[9] = BitmapFactory.decodeResource(res, R.drawable.s9, options);
		
		bitmapLarge[0] = BitmapFactory.decodeResource(res, R.drawable.l0, options);
		bitmapLarge[1] = BitmapFactory.decodeResource(res, R.drawable.l1, options);
		bitmapLarge[2] = BitmapFactory.decodeResource(res, R.drawable.l2, options);
		bitmapLarge[3] = BitmapFactory.decodeResource(res, R.drawable.l3, options);
		bitmapLarge[4] = BitmapFactory.decodeResource(res, R.drawable.l4, options);
		bitmapLarge[5] = BitmapFactory.decodeResource(res, R.drawable.l5, options);
		bitmapLarge[6] = BitmapFactory.decodeResource(res, R.drawable.l6, options);
		bitmapLarge[7] = BitmapFactory.decodeResource(res, R.drawable.l7, options);
		bitmapLarge[8] = BitmapFactory.decodeResource(res, R.drawable.l8, options);
		bitmapLarge[9] = BitmapFactory.decodeResource(res, R.drawable.l9, options);
		
		bitmapFace[0] = BitmapFactory.decodeResource(res, R.drawable.natural, options);
		bitmapFace[1] = BitmapFactory.decodeResource(res, R.drawable.smile, options);
		bitmapNoFace = BitmapFactory.decodeResource(res, R.drawable.noface, options);
		bitmapBar = BitmapFactory.decodeResource(res, R.drawable.barframe, options);
		bitmapWall = BitmapFactory.decodeResource(res, R.drawable.clear, options);
		
		options.inSampleSize = 4;
		bitmapEnding = BitmapFactory.decodeResource(res, R.drawable.ending, options);
		
		// Logical layout size: every drawing coordinate in this class is in this 640x480 space,
		// and onDraw scales it to the view.
		bitmapWidth = 640;
		bitmapHeight = 480;
		
		// -1 keeps the view in a no-mode state: neither touch branch starts a game until
		// onPostSetParam or onPostGetParam sets ready mode.
		nExecMode = -1;
		
		// The callback must be registered before connect so that onConnected can start the
		// parameter exchange.
		mHVCDevice = new HVC_BLE();
		mHVCDevice.setCallBack(hvcCallback);
		mHVCDevice.connect(mActivity.getApplicationContext(), btDevice);
		
		/** Show waiting dialog box */
		progressDialog = new ProgressDialog(mActivity);
		// Not cancelable, so the only ways out are successful setup, disconnect, or the watchdog
		// error.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(res.getString(R.string.loading));
		progressDialog.setMessage(res.getString(R.string.waiting));
		progressDialog.show();
		
		/** Start waiting */
		waitThread = new WaitThread();
		// Started last, after the dialog exists, because the watchdog tests progressDialog to
		// decide whether setup is still pending.
		waitThread.start();
	}
	/**
	 ************************************************************
	 * @brief   Draw the color number
	 * @param   canvas 	[in] Canvas
	 * @param   nPos 	[in] Start location coordinates
	 * @param   nDig 	[in] Numerical
	 ************************************************************
	 */
	private void DrawTNumber(Canvas canvas, Point nPos, int nDig) {
		// 小さな数字を描く
		int nFont = 32;
		// n counts glyph slots from the right. Slot n is drawn at x+16*(2-n), so slots run from
		// x+32 leftward in 16-pixel steps.
		int n = 0;
		int nNum = nDig;		// 数値
		int nWidth;				// 画像の幅
		int nHeight;			// 画像の高さ

		// 00.0.0.の小数部分
		nNum %= 10;
		// Rightmost slot: tenths of a second. For nDig=653 (65.3 s left) this draws 3 at x+32, and
		// the colon goes at x+16.
		nWidth = bitmapTime[nNum].getWidth();
		nHeight = bitmapTime[nNum].getHeight();
		rcDst.left = nPos.x + nFont;
		rcDst.top = nPos.y;
		rcDst.right = rcDst.left + nFont/2;
		rcDst.bottom = rcDst.top + nFont;
		rcSrc.left = 0;
		rcSrc.top = 0;
		rcSrc.right = nWidth;
		rcSrc.bottom = nHeight;
		canvas.drawBitmap(bitmapTime[nNum], rcSrc, rcDst, paint);
		n++;
		
		// The colon image is decoded on every call, and it is skipped if decoding returns null.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colon);
	    if(bitmap != null) {
	    	nWidth = bitmap.getWidth();
	    	nHeight = bitmap.getHeight();
	    	rcDst.left = nPos.x + nFont/2;
	    	rcDst.top = nPos.y;
	    	rcDst.right = rcDst.left + nFont/2;
	    	rcDst.bottom = rcDst.top + nFont;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmap, rcSrc, rcDst, paint);
	    }
		n++;
				
		// Drops tenths to leave whole seconds; %60 keeps only seconds within the minute. For 653:
		// 65 s, so 5 at x and 0 at x-16.
		nDig /= 10;
		nNum = nDig%60;
		for (; n<4; n++) {
			nNum %= 10;
			nWidth = bitmapTime[nNum].getWidth();
			nHeight = bitmapTime[nNum].getHeight();
			rcDst.left = nPos.x + nFont*(2-n)/2;
			rcDst.top = nPos.y;
			rcDst.right = rcDst.left + nFont/2;
			rcDst.bottom = rcDst.top + nFont;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmapTime[nNum], rcSrc, rcDst, paint);
			nNum = (nDig%60) / 10;
		}
		
		if(bitmap != null) {
	    	nWidth = bitmap.getWidth();
	    	nHeight = bitmap.getHeight();
	    	// n is 4 here, so this second colon goes at x-32, between seconds and minutes.
	    	rcDst.left = nPos.x + nFont*(2-n)/2;
	    	rcDst.top = nPos.y;
	    	rcDst.right = rcDst.left + nFont/2;
	    	rcDst.bottom = rcDst.top + nFont;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmap, rcSrc, rcDst, paint);
	    }
		n++;
		
		// Leaves whole minutes: 65/60=1, so 1 at x-48 and 0 at x-64, giving 01:05:3 when read left
		// to right.
		nDig /= 60;
	    nNum = nDig%60;
		for (; n<7; n++) {
			nNum %= 10;
			nWidth = bitmapTime[nNum].getWidth();
			nHeight = bitmapTime[nNum].getHeight();
			rcDst.left = nPos.x + nFont*(2-n)/2;
			rcDst.top = nPos.y;
			rcDst.right = rcDst.left + nFont/2;
			rcDst.bottom = rcDst.top + nFont;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmapTime[nNum], rcSrc, rcDst, paint);
			nNum = (nDig%60) / 10;
		}
	}
	
	/**
	 ************************************************************
	 * @brief   Draw the color number
	 * @param   canvas 	[in] Canvas
	 * @param   nPos 	[in] Start location coordinates
	 * @param   nDig 	[in] Numerical
	 ************************************************************
	 */
	private void DrawENumber(Canvas canvas, Point nPos, int nDig) {
		// 小さな数字を描く
		int nFont = 72;
		int n = 0;
		int nNum;				// 数値
		int nWidth;				// 画像の幅
		int nHeight;			// 画像の高さ
		
		// Draws from the least significant digit leftward, 36 pixels apart, units at x+72. It
		// stops once the remaining value is 0, so there are no leading zeros, and 0 still draws a
		// single 0. At most three digits are drawn: 1234 shows 234.
		while(n<3)
		{
			nNum = nDig;
			nNum %= 10;
			
			nWidth = bitmapLarge[nNum].getWidth();
			nHeight = bitmapLarge[nNum].getHeight();
			rcDst.left = nPos.x + nFont*(2-n)/2;
			rcDst.top = nPos.y;
			rcDst.right = rcDst.left + nFont/2;
			rcDst.bottom = rcDst.top + nFont;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmapLarge[nNum], rcSrc, rcDst, paint);
			nDig/=10;
			// A single-digit value (for example 7) draws only the units slot at x+72.
			if(nDig==0)
				break;
			else
				n++;
		}
	}

	/**
	 ************************************************************
	 * @brief   Draw the color number
	 * @param   canvas 	[in] Canvas
	 * @param   nPos 	[in] Start location coordinates
	 * @param   nDig 	[in] Numerical
	 ************************************************************
	 */
	private void DrawLNumber(Canvas canvas, Point nPos, int nDig) {
		// 小さな数字を描く
		int nFont = 32;
		int n = 0;
		int nNum;				// 数値
		int nWidth;				// 画像の幅
		int nHeight;			// 画像の高さ
		
		// Same right-to-left digit layout at a 32-pixel height: units at x+32, tens at x+16,
		// hundreds at x, each 16 pixels wide.
		while(n<3)
		{
			nNum = nDig;
			nNum %= 10;
			
			nWidth = bitmapLarge[nNum].getWidth();
			nHeight = bitmapLarge[nNum].getHeight();
			rcDst.left = nPos.x + nFont*(2-n)/2;
			rcDst.top = nPos.y;
			rcDst.right = rcDst.left + nFont/2;
			rcDst.bottom = rcDst.top + nFont;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmapLarge[nNum], rcSrc, rcDst, paint);
			nDig/=10;
			if(nDig==0)
				break;
			else
				n++;
		}
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.times);
	    if(bitmap != null) {
	    	nWidth = bitmap.getWidth();
	    	nHeight = bitmap.getHeight();
	    	// Places the multiplication sign 64 pixels right of the start, which leaves a gap
	    	// after the units digit (x+32 to x+48).
	    	rcDst.left = nPos.x + 32 + nFont;
	    	rcDst.top = nPos.y;
	    	rcDst.right = rcDst.left + nFont;
	    	rcDst.bottom = rcDst.top + nFont;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmap, rcSrc, rcDst, paint);
	    }
	}

	/**
	 ************************************************************
	 * @brief   Draw the color number
	 * @param   canvas 	[in] Canvas
	 * @param   nPos 	[in] Start location coordinates
	 * @param   nDig 	[in] Numerical
	 ************************************************************
	 */
	private void DrawSNumber(Canvas canvas, Point nPos, int nDig) {
		// 小さな数字を描く
		int nFont = 40;
		int n = 0;
		int nNum;				// 数値
		int nWidth;				// 画像の幅
		int nHeight;			// 画像の高さ
		
		// Right-to-left digits 20 pixels wide and 40 high: units at x+40, tens at x+20, hundreds
		// at x.
		while(n<3)
		{
			nNum = nDig;
			nNum %= 10;
			
			nWidth = bitmapSmall[nNum].getWidth();
			nHeight = bitmapSmall[nNum].getHeight();
			rcDst.left = nPos.x + nFont*(2-n)/2;
			rcDst.top = nPos.y;
			rcDst.right = rcDst.left + nFont/2;
			rcDst.bottom = rcDst.top + nFont;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmapSmall[nNum], rcSrc, rcDst, paint);
			nDig/=10;
			if(nDig==0)
				break;
			else
				n++;
		}
		
	}

	/**
	 ************************************************************
	 * @brief   Draw the score bar
	 * @param   canvas 	[in] Canvas
	 * @param   scorePos 	[in] Score coordinates
	 * @param   nLimit 	[in] bitmap frame height
	 ************************************************************
	 */
	private void DrawSmile(Canvas canvas, Point scorePos, int nLimit) {
		int nWidth;				// 画像の幅
		int nHeight;			// 画像の高さ
		
		// Maps the score onto the bar so that 50 is empty and 100 is full. With nLimit 480 and a
		// score of 80: (30)*480*2/100 = 288, so the fill runs from y 202 to 470.
		int y = nWallScore;
		
		// The bar covers scores 50 (bottom) to 100 (top)
		y = (y-50)*nLimit*2/100;
		
		// Local paint, so the shared paint's stroke style and color are not changed by the fill.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255, 204 , 0));
		paint.setStyle(Paint.Style.FILL);
		// The 10-pixel insets at both ends keep the fill inside the bar frame drawn next.
		canvas.drawRect(scorePos.x, scorePos.y+nLimit-y + 10, scorePos.x+50, scorePos.y+nLimit-10, paint);
		
		rcDst.left = scorePos.x;
		rcDst.top = scorePos.y;
		rcDst.right = rcDst.left + 50;
		rcDst.bottom = rcDst.top + nLimit;
		rcSrc.left = 0;
		rcSrc.top = 0;
		rcSrc.right = bitmapBar.getWidth();
		rcSrc.bottom = bitmapBar.getHeight();
		canvas.drawBitmap(bitmapBar, rcSrc, rcDst, paint);
		
	
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.borderline);
	    if(bitmap != null) {
	    	// Same OPTION1 mapping as onPostExecute (0→60, 1→80, 2→100), so the marker matches the
	    	// laugh threshold in use.
	    	int nScore = MainActivity.sharedpreferences.getInt("OPTION1", 0);
			switch(nScore){
			case 0:
				nScore = 60;
				break;
			case 1:
				nScore = 80;
				break;
			case 2:
				nScore = 100;
				break;
			}
	    	
	    	nWidth = bitmap.getWidth();
	    	nHeight = bitmap.getHeight();
	    	rcDst.left = scorePos.x;
	    	// Puts the marker where the fill would reach for that score: threshold 80 gives top
	    	// 20*480/50 = 192, just above the fill top of 202 at score 80.
	    	rcDst.top = scorePos.y + (100-nScore)*nLimit/50;
	    	rcDst.right = rcDst.left + 50;
	    	rcDst.bottom = rcDst.top + 8;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = nWidth;
			rcSrc.bottom = nHeight;
			canvas.drawBitmap(bitmap, rcSrc, rcDst, paint);
	    }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
    	// Letterboxes the logical frame: on a 1280x800 view, scalex 2 and scaley 1.667 give scale
    	// 1.667, with a horizontal offset of (1280-1066.7)/2 ≈ 107.
    	float scalex = (float)getWidth() / bitmapWidth;
        float scaley = (float)getHeight() / bitmapHeight;
        scale = (scalex > scaley) ? scaley : scalex;
        // Set center position
        canvas.translate((getWidth() - bitmapWidth * scale) / 2.0f, (getHeight() - bitmapHeight * scale) / 2.0f);
        // Set scale multiplying factor
        canvas.scale(scale, scale);
   

		// 背景画像のクリア
		canvas.drawColor(Color.BLACK);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GREEN);
		
		// Ready and playing modes draw the live face view; the ending screens (2 and 3) are drawn
		// in place of it below.
		if(nExecMode < 2) {
			// Only the first detected face is drawn
			int n = 0;
			// nFace is written by onPostExecute on the callback thread; entry 0 of mFaceResult is
			// valid whenever nFace > 0.
			if (n < nFace) {
				// Change the avatar image by the smile score.
				int faceimage = 1;
				
				int size = mFaceResult[n].size;
				int x = mFaceResult[n].posX;
				int y = mFaceResult[n].posY;
				int sx, sy;
				
				// The smile avatar is shown at score 50 or above, the same point where the bar
				// starts to fill.
				if(nWallScore >= 50) { 
					faceimage = 1;
				} else {
					faceimage = 0;
				}
				
				// The orientation of a face image is resized and drawn according to a detection result.
				sx = 0;		// distance from left
				sy = 0;		// distance from top
				int canvasOffx = 170;	// offset(left) of the canvas width
				int canvasOffy = 210;	// offset(top) of the canvas height
				int canvasSize = 204;	// the canvas width which was designed before
				
				int swBmp = bitmapFace[faceimage].getWidth();
				int shBmp = bitmapFace[faceimage].getHeight();
				// Scales the avatar by detected size against a 204-pixel design size. For size 204
				// at (320,240) the box is (150,30)-(490,494); at size 102 all offsets halve.
				rcDst.left = sx - (canvasOffx*size/canvasSize) + x;
				rcDst.top = sy - (canvasOffy*size/canvasSize) + y;
				rcDst.right = rcDst.left + (340 * size / canvasSize);
				rcDst.bottom = rcDst.top + (464 * size / canvasSize);
				rcSrc.left = 0;
				rcSrc.top = 0;
				rcSrc.right = swBmp;
				rcSrc.bottom = shBmp;
					canvas.drawBitmap(bitmapFace[faceimage], rcSrc, rcDst, paint);
			}
			
			// A fixed placeholder is drawn until a face is seen, or again after the miss limit
			// resets nFace.
			if(nFace <= 0) {
				int swBmp = bitmapNoFace.getWidth();
				int shBmp = bitmapNoFace.getHeight();
				rcDst.left = 187;
				rcDst.top = 76;
				rcDst.right = rcDst.left + 266;
				rcDst.bottom = rcDst.top + 363;
				rcSrc.left = 0;
				rcSrc.top = 0;
				rcSrc.right = swBmp;
				rcSrc.bottom = shBmp;
				canvas.drawBitmap(bitmapNoFace, rcSrc, rcDst, paint);
			}
			
			// Score bar
			scorePos.x = -50;
			scorePos.y = 0;
			// The bar spans the full logical height; DrawSmile's scaling and marker position both
			// depend on this value.
			int nLimit = 480;
			DrawSmile(canvas, scorePos, nLimit);
			
			// 画面左下部分に笑い点数を描く
			nPos.x = -60;
			nPos.y = 435;
			DrawSNumber(canvas, nPos, nWallScore);
			
			paint.setColor(Color.GRAY);
			canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);
		}
		paint.setColor(Color.rgb(255, 0,0));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(32.0f);
				
		// Ready mode keeps the score at 0, so detections before the timer starts show an empty
		// bar.
		if(nExecMode == 0)
		{
			nWallScore = 0;
			String string = getResources().getString(R.string.ready_go);
			canvas.drawText(string, bitmapWidth/2, 450, paint);
		}
		else if(nExecMode == 1)
		{
			paint.setColor(Color.rgb(255, 255 , 255));
			paint.setTextAlign(Paint.Align.RIGHT);
			// 画面右上部分に時間を描く
			nPos.x = bitmapWidth - 60;
			nPos.y = 10;
			// The timer's remaining milliseconds are passed as tenths of a second, for the m:ss:t
			// layout of DrawTNumber.
			DrawTNumber(canvas, nPos, (int)(nUntilFinished/100));// 小数点の残り時間
			String laugh_number = getResources().getString(R.string.laugh_number);
			canvas.drawText(laugh_number, bitmapWidth - 120, 470, paint);
			nPos.x = bitmapWidth - 105;
			nPos.y = 440;
			// Draws the laugh count with its multiplication sign in the lower right.
			DrawLNumber(canvas, nPos, nLaughCount);
			
			rcDst.left = 0;
	    	rcDst.top = 0;
	    	rcDst.right = bitmapWidth;
	    	rcDst.bottom = bitmapHeight * nWallScore / 100;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = bitmapWall.getWidth();
			rcSrc.bottom = bitmapWall.getHeight() *  nWallScore / 100;
		}
		else if(nExecMode == 2)
		{
			// Ending mode: a full-screen image with the final laugh count.
			nWallScore = 0;
			
			rcDst.left = 0;
	    	rcDst.top = 0;
	    	rcDst.right = rcDst.left + bitmapWidth;
	    	rcDst.bottom = rcDst.top + bitmapHeight;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = bitmapEnding.getWidth();
			rcSrc.bottom = bitmapEnding.getHeight();
			canvas.drawBitmap(bitmapEnding, rcSrc, rcDst, paint);
			
			nPos.x = bitmapWidth / 2 - 45;
			nPos.y = 288;
			DrawENumber(canvas, nPos, nLaughCount);
			
			// Marks the view as detached, so the next onPostExecute stops the detection loop and
			// releases the device.
			isAttached = false;
		}
		else if(nExecMode == 3)
		{
			nWallScore = 0;
			canvas.drawText("笑った笑った。クリア!!", bitmapWidth/2, 600, paint);
			canvas.drawText("画面タッチでゲーム再開", bitmapWidth/2, 640, paint);
			rcDst.left = 0;
	    	rcDst.top = 0;
	    	rcDst.right = bitmapWidth;
	    	rcDst.bottom = bitmapHeight;
			rcSrc.left = 0;
			rcSrc.top = 0;
			rcSrc.right = bitmapWall.getWidth();
			rcSrc.bottom = bitmapWall.getHeight();
			canvas.drawBitmap(bitmapWall, rcSrc, rcDst, paint);
			
			// As in mode 2, the next detection callback ends the loop and releases the device.
			isAttached = false;
		}
	}

	/**
	 ************************************************************
	 * @brief   Handle touch event for button display
	 ************************************************************
	 */
	public boolean onTouchEvent() {

		// Returns true only when an ending screen is left; starting a game, and touches while
		// playing or before setup, return false.
		boolean isPress = true;
		
		// From an ending screen, a touch returns to ready; cTimer was set when that game started.
		if(nExecMode >= 2) {
			nExecMode = 0;
			cTimer.cancel();
		} else if(nExecMode == 0) {
			// OPTION2 picks the game length: 0→30 s, 1→60 s (also the default when unset), 2→180
			// s; any other stored value is used as milliseconds.
			int nTime = MainActivity.sharedpreferences.getInt("OPTION2", 1);
			switch(nTime){
				case 0:
					nTime = 30000;
					break;
				case 1:
					nTime = 60000;
					break;
				case 2:
					nTime = 180000;
					break;
			}
			// Switching to mode 1 before the timer starts ensures its first tick takes the
			// counting branch.
			nExecMode = 1;
			nLaughCount = 0;
			
			//Timer for game play
			cTimer = new CountDownTimer(nTime, 10)
        	{
        	    // Ticks every 10 ms: each one stores the remaining time for DrawTNumber and
        	    // requests a redraw.
        	    public void onTick(long millisUntilFinished) {
        	    	if(nExecMode == 1) {
        	    		nUntilFinished = millisUntilFinished;
        	    		//Redraw main screen 
        	    		invalidate();
        	    	} else {
        	    		// Stops ticking once the mode has left playing.
        	    		cTimer.cancel();
        	    		try {
        	    			finalize();
    					} catch (Throwable e) {
    						e.printStackTrace();
    					}
        	    	}
        	    }

        	    // Moves to the ending only if still playing, so a timer that finishes after a
        	    // reset does not change the mode.
        	    public void onFinish() {
        	    	if(nExecMode == 1) {
        	    		nExecMode = 2;
        	    		//Ending score 
        	    		invalidate();
        	    	}
        	    }
        	}.start(); 
			isPress = false;
		} else {
			isPress = false;
		}
		
		return isPress;
	}

	@Override
	protected void onAttachedToWindow() {
		// Enables the detection loop in onPostExecute; until this is true, each result ends the
		// loop.
		isAttached = true;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		isAttached = false;
		// The null check covers detaching before any game was started.
		if(cTimer != null) {
			cTimer.cancel();
		}
		super.onDetachedFromWindow();
	}
}
