/*
 * Shows a color-picking dialog that previews each choice live: every ring drag and every
 * brightness-bar move sends a shaded color through the activity, and Done passes the final shaded
 * color to the Callback. The chosen hue and the brightness factor are static fields, so every
 * instance shares them and they persist between openings of the dialog. The hue is stored
 * unshaded, and brightness is applied only when a color is sent, through setColorLight.
 */
package com.zenlatro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.zenlatro.notti.NottiInfo;
import com.zenlatro.notti.R;
import com.zenlatro.notti.SingleMainActivity;
import com.zenlatro.utils.Utils;
import com.zenlatro.widget.BaseDialog;

public class ChangeColorDialog extends BaseDialog implements View.OnClickListener, ColorPickView.OnColorChangedListener, SeekBar.OnSeekBarChangeListener {
    private ColorPickView mCPView;
    private ColorBoxView mCBView;
    private SeekBar mSeekBar;
    
    /**
     * Raw hue from the picker or the white box, before brightness shading; because it is static it
     * outlives the dialog.
     */
    private static int mColor = Color.RED;
    /**
     * Shading factor passed to setColorLight; positive values darken.
     */
    private static float mPer = 0.0f;
    private int mProgress;

    private Callback callback;
    private SingleMainActivity mActivity;
    
    public ChangeColorDialog(Context context, NottiInfo info, Callback callback) {
        super(context, R.layout.set_oncolor, 100, 200);
        this.callback = callback;
    }
    
    public void show() {
        // The context given to the constructor must be an Activity, or this cast fails.
        showDialog(Utils.getRootView((Activity)context));
    }

    @Override
    protected void onCreateView(View v) {
        mActivity = SingleMainActivity.getActivity();
        v.findViewById(R.id.cancelbtn).setOnClickListener(this);
        v.findViewById(R.id.donebtn).setOnClickListener(this);
        
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        mCPView = (ColorPickView) findViewById(R.id.color_picker_view);
        // Puts the knob back where the picker stored it on its last touch release.
        mCPView.setSaveLocation();
        mCPView.setOnColorChangedListener(this);
        
        mCBView = (ColorBoxView) findViewById(R.id.set_oncolor);
        mCBView.setBoxColor(Color.WHITE);
        mCBView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.d("Color box", "pressed");
                // White is sent without the brightness factor, and mColor becomes white, so later
                // bar moves shade white.
                mActivity.sendNottiColor(Color.WHITE);        // set color to white
                mColor = Color.WHITE;
             
            }
        });
        
        
    }

    

   
    @Override
    public void onColorChange(int color) {
    	mColor = color;
    	mActivity.sendNottiColor(setColorLight(color, ChangeColorDialog.getPerLight())); 
    }

    public static int getColor() {
        return mColor;
    }
    
    public static void setColor(int color) {
        mColor = color;
    }
    
    public static float getPerLight() {
        return mPer;
    }
    public static void setPerLight(float per) {
        mPer = per;
    }
    /**
     * When per is positive, each channel is scaled by 1 - per, so 200 with per 0.5 becomes 100 and
     * per 1 gives black. When per is 0 or below, each channel moves toward 255 by -per of its
     * distance, so per 0 returns the color unchanged.
     */
    public int setColorLight(int color, float per) {
        int r,g,b;
        if (per > 0.0) {
            r = (int) (Color.red(color) * (1 - per) );
            g = (int) (Color.green(color) * (1 - per) );
            b = (int) (Color.blue(color) * (1 - per) );
        }else {
            r = (int) (Color.red(color) - (255 - Color.red(color)) * per );
            g = (int) (Color.green(color) - (255 - Color.green(color)) * per );
            b = (int) (Color.blue(color) - (255 - Color.blue(color)) * per );
        }
        return Color.rgb(r, g, b);
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog, but only Done reports a color; colors already sent during
        // the preview stay as sent.
        closeDialog();
        if (v.getId() == R.id.donebtn) {
            Log.d("Done button ", "Pressed");
            UpdateColor();
        }
    }
    

    
    public interface Callback {
        void onUpdateColor(int color);
    }
    
    public static byte intToByte(int input)
    {
        // Keeps the low 8 bits, so 300 becomes 44.
        return (byte) (input & 0xff);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Inverts the bar: progress 255 gives factor 0 and leaves the hue unchanged, while
        // progress 0 gives factor 1 and black.
        mProgress = 255 - progress;
        Log.d("DEBUG", "Progress is: " + progress);
        setPerLight(mProgress / 255.0f);
        mActivity.sendNottiColor(setColorLight(getColor(), getPerLight()));
        
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void UpdateColor() {
        if (callback != null) {
            callback.onUpdateColor(setColorLight(getColor(), getPerLight()));
        }
    }
}
