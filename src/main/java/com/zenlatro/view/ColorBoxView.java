/*
 * Draws a swatch in one fill color with an outline, as either a circle or a rounded rectangle
 * chosen by a styled attribute. Layout attributes set the shape, the corner radius and an optional
 * drawable; the decoded bitmap is used only to fix the measured size. Callers change the fill with
 * setBoxColor and switch the outline between a thin solid style and a wider blurred glow. The blur
 * mask filter needs software rendering, so the view forces a software layer in init and again on
 * each draw.
 */
package com.zenlatro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenlatro.notti.R;

public class ColorBoxView extends ImageView {
    private Bitmap mBgBitmap;

    private int mCorners;

    private Paint mColorPaint;
    private Paint mBorderPaint;
    private RectF outerRect;

    private int mType;
    
    public ColorBoxView(Context context) {
        super(context);
        init(context, null);
    }
    
    public ColorBoxView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, attr);
    }

    public ColorBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.color_box);
        int drawable = 0;
        try {
            // Indices 0, 1 and 2 of the color_box styleable are read as the sizing drawable, the
            // shape type and the corner radius; each defaults to 0.
            drawable = a.getResourceId(0, 0);
            mType = a.getInteger(1, 0);
            mCorners = a.getInteger(2, 0);
        } finally {
            a.recycle();
        }
        
        if (drawable != 0) {
            mBgBitmap = BitmapFactory.decodeResource(getResources(), drawable);
        }
        
        mColorPaint = new Paint();
        mColorPaint.setAntiAlias(true);
        mColorPaint.setColor(Color.RED);

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(Color.GRAY);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(3);
        
        outerRect = new RectF();
    }
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        disableHardwareRendering(this);
        // Type 0 draws a circle whose radius is (width - 10)/2 minus the stroke, so a
        // 100-pixel-wide view gets radius 42. Any other type fills the whole view as a rounded
        // rectangle. The fill is drawn first, and the outline is stroked over it on the same
        // shape.
        if (mType == 0) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - 10) / 2 - mBorderPaint.getStrokeWidth(), mColorPaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - 10) / 2 - mBorderPaint.getStrokeWidth(), mBorderPaint);
        } else {
            outerRect.left = 0;
            outerRect.top = 0;
            outerRect.right = getWidth();
            outerRect.bottom = getHeight();
            canvas.drawRoundRect(outerRect, mCorners, mCorners, mColorPaint);
            canvas.drawRoundRect(outerRect, mCorners, mCorners, mBorderPaint);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a sizing drawable, the view takes the bitmap's pixel size regardless of the
        // parent's constraints; otherwise the measure-spec values are passed on as the size.
        if (mBgBitmap != null)
            setMeasuredDimension(mBgBitmap.getWidth(), mBgBitmap.getHeight());
        else
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
    
    public int getBoxColor() {
        return mColorPaint.getColor();
    }
    
    public void setBoxColor(int color) {
        mColorPaint.setColor(color);
        this.invalidate();
    }

    
    public void setOriginalBorderColor(int color) {
        mBorderPaint.setColor(color);
        mBorderPaint.setStrokeWidth(3);
        // Restores the plain outline: 3 pixels with a 1-pixel solid blur, as opposed to the
        // 5-pixel stroke with a 10-pixel normal blur set by setBorderColor.
        BlurMaskFilter blurMask = new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID);
        mBorderPaint.setMaskFilter(blurMask);
        
        this.invalidate();
    }
    
    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        mBorderPaint.setStrokeWidth(5);
        BlurMaskFilter blurMask = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
        mBorderPaint.setMaskFilter(blurMask);
        
        this.invalidate();
    }
    
    public static void disableHardwareRendering(View view) {
        // Layer types exist from API 11 on; on older versions nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
