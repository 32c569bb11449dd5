/*
 * Reuses the color-picker base as a horizontal strip: the background image is scaled to the screen
 * width and to 16% of that width in height, and a knob slides along its middle line. Every touch
 * moves the knob and reports the pixel color under it to the listener. Unlike the ring picker, it
 * accepts a touch anywhere and saves no position.
 */
package com.zenlatro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenlatro.notti.R;

public class ColorPick2View extends ColorPickView{
	private int pWidth, pHeight;
	
	public ColorPick2View(Context context)
	{
		super(context);
		init();
	}
	
	public ColorPick2View(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public ColorPick2View(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	@Override
	protected void init() {
		pWidth = getResources().getDisplayMetrics().widthPixels;
		pHeight = (int) (pWidth * 0.16) ;
		bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor2);
		bitmapBack = Bitmap.createScaledBitmap(bitmapBack, pWidth , pHeight, false);
		bitmapBall = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor_btn);
		mRockPosition = new Point(pWidth / 2, pHeight / 2);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mCenterPaint = new Paint();
        mCenterPaint.setAntiAlias(true);
        invalidate();
	}
	
	protected void onDraw(Canvas canvas)
	{
		// bigCircle stays 0 here, so the base onDraw returns early and only the strip and knob are
		// drawn.
		super.onDraw(canvas);
		canvas.drawBitmap(bitmapBack, 0.0F, 0.0F, mPaint);
		canvas.drawBitmap(bitmapBall, mRockPosition.x - bitmapBall.getWidth() / 2,
				mRockPosition.y - bitmapBall.getHeight() / 2, mCenterPaint);
	}
	
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getColorPoint(event);
			break;
		case MotionEvent.ACTION_MOVE:
			getColorPoint(event);
			break;
		case MotionEvent.ACTION_UP:
			getColorPoint(event);
			break;
		}
		invalidate();
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(pWidth, pHeight);
	}
	
	public void getColorPoint(MotionEvent event) {
		
	mRockPosition = getBorderPoint(new Point((int) event.getX(), (int) event.getY()), pWidth, pHeight, bitmapBall.getWidth() / 2);
		if (listener != null) {
			listener.onColorChange(getCurrentColor());
		}
	}
	
	@Override
	public int getCurrentColor() {
		// The strip is drawn at the view origin, so knob coordinates index the bitmap directly.
		return bitmapBack.getPixel(mRockPosition.x, mRockPosition.y);
	}

	// Clamps the x position to [r, w - r] and centers it vertically
	public static Point getBorderPoint(Point point, int w, int h, int r) {
		// For w 1080 and r 20, x 5 becomes 20 and x 1070 becomes 1060; y is h/2 whatever the
		// touch.
		int x;
		int half = h / 2;
		if(point.x < r) x = r;
		else if(point.x > w - r) x = w - r;
		else x = point.x;	
		return new Point(x, half);
	}
	

	
}
