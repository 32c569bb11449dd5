/*
 * Draws a circular color wheel sized to a third of the screen width, with a knob that snaps to a
 * fixed circle inside it, and reports the background pixel under the knob to an
 * OnColorChangedListener. A drag must start on the ring between the inner disc and the outer
 * stroke; after that, each move and the release reposition the knob. The release also stores the
 * knob position in shared preferences, so setSaveLocation can restore it later.
 */
package com.zenlatro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlatro.notti.R;

public class ColorPickView extends View
{
  /**
   * Margin between the view edge and the wheel bitmap, as a fraction of bigCircle; it also offsets
   * the center and the pixel lookup.
   */
  protected static final double ENLARGE = 0.12;
  protected Bitmap bitmapBack, bitmapBall, bitmapLine;
  protected int bigCircle;
  protected int bigRadius;
  protected Point centerPoint;
  protected Point mRockPosition;
  protected Paint mLinePaint;
  protected Paint mCenterPaint;
  protected Paint mSmallPaint;
  protected Paint mOutsidePaint;
  protected Paint mPaint;
  protected OnColorChangedListener listener;
  protected int length;
  protected int ballRadius;
  protected int smallRadius;
  protected SharedPreferences mPreferences;
  protected Context context;
  
  public ColorPickView(Context context)
  {
    super(context);
    this.context = context;
    init();
  }
  
  public ColorPickView(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
    this.context = context;
    init();
  }
  
  public ColorPickView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.context = context;
    init();
  }

  
  public void setOnColorChangedListener(OnColorChangedListener listener)
  {
    this.listener = listener;
  }

  protected void init()
  {
	  // With a 1080-pixel-wide screen, bigCircle is 360 and the wheel is 720 pixels square. The
	  // margin is 43, the center is (403, 403), the inner disc radius is 223 and the outer stroke
	  // radius is 396.
	  bigCircle = getResources().getDisplayMetrics().widthPixels / 3;
	  bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor);
	  bitmapBack = Bitmap.createScaledBitmap(bitmapBack, bigCircle * 2, bigCircle * 2, false);
	  bitmapBall = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor_btn);
	  bitmapLine = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor_line);
	  bitmapLine = Bitmap.createScaledBitmap(bitmapLine, bigCircle * 2, bigCircle * 2, false);
	  ballRadius = bitmapBall.getWidth() / 2;
	  smallRadius = (int) (bigCircle * 0.62);
	  bigRadius = (int) (bigCircle * 1.1);
	  centerPoint = new Point(
	      (int)(bigCircle + bigCircle * ENLARGE), 
	      (int)(bigCircle + bigCircle * ENLARGE));
	    mRockPosition = new Point(centerPoint);
	    mPaint = new Paint();
	    mPaint.setAntiAlias(true);
	    mCenterPaint = new Paint();
	    mCenterPaint.setAntiAlias(true);
	    mSmallPaint = new Paint();
	    mSmallPaint.setAntiAlias(true);
	    mLinePaint = new Paint();
	    mLinePaint.setAntiAlias(true);
	    
	    mOutsidePaint = new Paint();
	    mOutsidePaint.setAntiAlias(true);
	    mOutsidePaint.setStyle(Paint.Style.STROKE);
	    mOutsidePaint.setStrokeWidth(4);
	    
	    // Value 0 makes both filters the identity, so the disc and stroke start in the exact
	    // picked color.
	    setLightValue(0, false);
	    invalidate();
  }
  
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // bigCircle is 0 when a subclass replaces init, as the strip picker does, so none of the ring
    // is drawn then.
    if (bigCircle == 0){
    	return;
    }
    mSmallPaint.setColor(getCurrentColor());
    mOutsidePaint.setColor(getCurrentColor());
    // Layers are drawn as wheel, inner disc, outer stroke, line overlay and then knob, so the knob
    // ends up on top.
    canvas.drawBitmap(bitmapBack, (int)(bigCircle * ENLARGE) , (int)(bigCircle * ENLARGE) , mPaint);
    canvas.drawCircle(centerPoint.x, centerPoint.y, smallRadius, mSmallPaint);
    canvas.drawCircle(centerPoint.x, centerPoint.y, bigRadius, mOutsidePaint);
    canvas.drawBitmap(bitmapLine, (int)(bigCircle * ENLARGE), (int)(bigCircle * ENLARGE), mLinePaint);
    canvas.drawBitmap(bitmapBall, mRockPosition.x - bitmapBall.getWidth() / 2,
        mRockPosition.y - bitmapBall.getHeight() / 2, mCenterPaint);
  }
  
  public boolean dispatchTouchEvent(MotionEvent event) {
	  
	  switch (event.getAction()) {
	  case MotionEvent.ACTION_DOWN:
		  length = getLength(event.getX(), event.getY(), 
		          centerPoint.x, centerPoint.y);
		  // Only accept touches that start on the color ring
		  if (length < smallRadius || length > bigRadius) {
		    // Returning false on the first event means the rest of this gesture is not delivered
		    // to the view, so a drag that starts off the ring moves nothing.
		    return false;
		  }
		  getColorPoint(event);
		  break;
	  case MotionEvent.ACTION_MOVE:
		  getColorPoint(event);
		  break;
	  case MotionEvent.ACTION_UP:
		  getColorPoint(event);
		  saveLocation();
		  break;
	  }
	  invalidate();
	  return true;
  }
  
  @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For bigCircle 360 the view measures 806 pixels square, whatever the parent allows.
		setMeasuredDimension(
			    (int)(bigCircle + bigCircle * ENLARGE) * 2, 
			    (int)(bigCircle + bigCircle * ENLARGE) * 2);
	}
  
  public static int getLength(float x1, float y1, float x2, float y2)
  {
    return (int)Math.sqrt(Math.pow(x1 - x2, 2.0D) + Math.pow(y1 - y2, 2.0D));
  }
  
  public static Point getBorderPoint(Point center, Point target, int radius)
  {
    float radian = getRadian(center, target);
    return new Point(
        center.x + (int)(radius * Math.cos(radian)), 
        center.x + (int)(radius * Math.sin(radian)));
  }
  
  public static float getRadian(Point center, Point target)
  {
    float dx = target.x - center.x;
    float dy = target.y - center.y;
    // acos gives 0 to pi from the x offset over the distance, and the sign of the y offset picks
    // the upper or lower half, so the result runs from -pi to pi.
    return (float)Math.acos(dx / (float)Math.sqrt(dx * dx + dy * dy)) *
        (target.y < center.y ? -1 : 1);
  }

  
  public void getColorPoint(MotionEvent event)
  {
    // The knob snaps to 0.85 of bigCircle from the center whatever the touch distance; for
    // bigCircle 360 that is 306 pixels.
    mRockPosition = getBorderPoint(
        centerPoint, new Point((int)event.getX(), (int)event.getY()), 
        (int)(bigCircle - bigCircle * 0.15));
    if (listener != null) {
      listener.onColorChange(getCurrentColor());
    }
  }
  
  public int getCurrentColor()
  {
    // The wheel is drawn shifted by the margin, so the margin is subtracted to turn view
    // coordinates into bitmap coordinates.
    return bitmapBack.getPixel(
        mRockPosition.x - (int)(bigCircle * ENLARGE), 
        mRockPosition.y - (int)(bigCircle * ENLARGE));
  }
  
  public interface OnColorChangedListener
  {
    void onColorChange(int color);
  }
  
  /**
   * Builds a 4x5 color matrix that keeps each channel and subtracts value from red, green and
   * blue, leaving alpha alone; value 50 turns a red of 200 into 150. Only the disc and stroke
   * paints get the filter, and show requests a redraw.
   */
  public void setLightValue(int value, boolean show)
  {
    ColorMatrix colorMatrix = new ColorMatrix();
    float[] array = new float[20];
    array[0] = 1.0F;
    array[1] = 0.0F;
    array[2] = 0.0F;
    array[3] = 0.0F;
    array[4] = (0 - value);
    array[5] = 0.0F;
    array[6] = 1.0F;
    array[7] = 0.0F;
    array[8] = 0.0F;
    array[9] = (0 - value);
    array[10] = 0.0F;
    array[11] = 0.0F;
    array[12] = 1.0F;
    array[13] = 0.0F;
    array[14] = (0 - value);
    array[15] = 0.0F;
    array[16] = 0.0F;
    array[17] = 0.0F;
    array[18] = 1.0F;
    array[19] = 0.0F;
    colorMatrix.set(array);
    
    mSmallPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    mOutsidePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    if (show) {
      invalidate();
    }
  }
  
  /**
   * Clears the whole "Notti_XY" file before writing "x,y", so only the latest position is kept.
   * commit() writes synchronously.
   */
  public void saveLocation() {
      if (mPreferences == null) {
          mPreferences = context.getSharedPreferences("Notti_XY", Context.MODE_PRIVATE);
      }
      SharedPreferences.Editor editor = mPreferences.edit();
      editor.clear();
      editor.putString("locationXY", String.valueOf(mRockPosition.x) + "," + String.valueOf(mRockPosition.y));
      editor.commit();
  }
  
  public void setSaveLocation() {
      String location;
      if (mPreferences == null) {
          mPreferences = context.getSharedPreferences("Notti_XY", Context.MODE_PRIVATE);
      }
      // Reads the "x,y" string written by saveLocation. With nothing saved, the knob goes to 13%
      // of the view width on the center row, so for center 403 it sits at x 104, 299 pixels left
      // of the center.
      location = mPreferences.getString("locationXY", null);
      if (location != null) {
          String[] array = location.split(",");
          mRockPosition.x = Integer.valueOf(array[0]);
          mRockPosition.y = Integer.valueOf(array[1]);
      }else {
          mRockPosition.x = (int) ((centerPoint.x * 2) * 0.13);
          mRockPosition.y = centerPoint.y;
      }
      invalidate();
  }
  
}
