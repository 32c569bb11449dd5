package com.zenlatro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.TextView;

public class ColorTextView extends TextView {
    private Paint mBorderPaint;
    private Point centerPoint;
    
    private int borderRadius;
    private Context context;
    
	public ColorTextView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public ColorTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public ColorTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init() {
	    mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2);
	}
	
	/**
	 * Decodes the bitmap only to size the border circle: 80px wide with stroke 2 gives center
	 * (40,40) and radius 38. No border is drawn until a bitmap background has been set, nor after
	 * one that is not a bitmap (0 or a shape).
	 */
	@Override
	public void setBackgroundResource(int resid) {
	    Bitmap mBgBitmap = BitmapFactory.decodeResource(
                context.getResources(), resid);
        if (mBgBitmap == null) {
            centerPoint = null;
        } else {
            centerPoint = new Point(mBgBitmap.getWidth()/2, mBgBitmap.getHeight()/2);
            borderRadius = (int) (mBgBitmap.getWidth()/2 - mBorderPaint.getStrokeWidth());
        }
	    super.setBackgroundResource(resid);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (centerPoint != null) {
            canvas.drawCircle(centerPoint.x, centerPoint.y, borderRadius, mBorderPaint);
        }
    }
	
	/**
	 * Until this is called the border uses Paint's default colour, black.
	 */
	public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
       
        this.invalidate();
    }

}
