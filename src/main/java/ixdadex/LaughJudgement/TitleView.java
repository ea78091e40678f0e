/*
 * Draws one title bitmap, decoded once in the constructor, scaled uniformly to fit the view and
 * centred on a black background.
 */
package ixdadex.LaughJudgement;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class TitleView extends View{
	private Rect rcDst = new Rect();
	private Rect rcSrc = new Rect();
	private Paint paint = new Paint();
	private Bitmap bitmapTitle = null;
	private int bitmapWidth;
	private int bitmapHeight;

	public TitleView(Context context){
		super(context);

		Resources res = getResources();

		//タイトルイメージWシート取得の準備
		BitmapFactory.Options optFact = new BitmapFactory.Options();
		optFact.inJustDecodeBounds = false;
		// Decodes at half width and height, so bitmapWidth and bitmapHeight hold the reduced size.
		optFact.inSampleSize = 2;

		//タイトルイメージWシートを取得
		bitmapTitle = BitmapFactory.decodeResource(res,R.drawable.title,optFact);
		bitmapWidth = bitmapTitle.getWidth();
		bitmapHeight = bitmapTitle.getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float xscale;
		float yscale;
		float scale;

		xscale = (float)getWidth() / bitmapWidth;
		yscale = (float)getHeight() / bitmapHeight;
		// The smaller factor keeps the whole image visible; a 1080x1920 view with a 540x480 bitmap
		// gives xscale 2, yscale 4, so scale 2 and a 1080x960 image.
		scale = xscale > yscale ? yscale : xscale;
		// Centres the scaled image; in that example the vertical offset is (1920-960)/2 = 480.
		canvas.translate((getWidth() - bitmapWidth * scale) / 2.0f,(getHeight() - bitmapHeight * scale) / 2.0f); 
		canvas.scale(scale,scale);
		// drawColor fills the whole clip regardless of the transform, so the margins around the
		// image are black too.
		canvas.drawColor(Color.BLACK);

		//タイトルイメージ
		rcDst.left = 0;
		rcDst.top = 0;
		rcDst.right = bitmapWidth;
		rcDst.bottom = bitmapHeight;
		rcSrc.left = 0;
		rcSrc.top = 0;
		rcSrc.right = bitmapWidth;
		rcSrc.bottom = bitmapHeight;
		canvas.drawBitmap(bitmapTitle,rcSrc,rcDst,paint);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
