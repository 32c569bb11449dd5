/*
 * Shows seven colour boxes whose colours are saved in preferences under the keys cm_fav0 to
 * cm_fav6, plus lock, random and play-fade buttons, and passes colour commands to the hosting
 * activity. initView must run before any click, because it finds the views, restores the saved
 * colours and starts in locked mode. While locked, tapping a box sends its colour. While unlocked,
 * tapping boxes 1 to 6 replaces their colour with one from the activity and saves it.
 */
package com.zenlatro.notti;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

import com.zenlatro.view.ColorBoxView;

public class ColorModeFragment extends MyFragment implements View.OnClickListener {
	
	/**
	 * Order matters: index i here matches mCBViews[i] and the preference key "cm_fav"+i.
	 */
	private final static int CBVIEWS[] = {R.id.cbv_1, R.id.cbv_2, R.id.cbv_3, 
									R.id.cbv_4, R.id.cbv_5, R.id.cbv_6, R.id.cbv_7};
	
	private ColorBoxView[] mCBViews;
	private ImageButton mLockBtn;
	private ImageButton mRandomBtn;
    private ImageButton mPlayBtn;
	/**
	 * True means taps send the stored colours; false means boxes 1 to 6 pulse and can be edited.
	 */
	private boolean mIsLock;
	private boolean mIsPlay;
	/**
	 * Keeps the last animation built when unlocking. It is non-null at any relock, since mIsLock
	 * starts true and the first toggle always unlocks.
	 */
	private Animation am;

	public static int colorFavorites;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.fragment_colormode, container, false);
	}
	
	@Override
	protected void initView() {
		super.initView();

		// Views are found through the activity, so the inflated layout must already be attached
		// when this runs.
		mCBViews = new ColorBoxView[CBVIEWS.length];
		for (int i=0; i<mCBViews.length; i++) {
			mCBViews[i] = (ColorBoxView) mActivity.findViewById(CBVIEWS[i]);
			mCBViews[i].setOnClickListener(this);
		}
		// Each box falls back to its own default when nothing is saved; on a first run, box 5
		// shows red.
		mCBViews[0].setBoxColor(mPreferences.getInt("cm_fav0", Color.WHITE));
		mCBViews[1].setBoxColor(mPreferences.getInt("cm_fav1", Color.MAGENTA));
		mCBViews[2].setBoxColor(mPreferences.getInt("cm_fav2", Color.GREEN));
		mCBViews[3].setBoxColor(mPreferences.getInt("cm_fav3", Color.BLUE));
		mCBViews[4].setBoxColor(mPreferences.getInt("cm_fav4", Color.YELLOW));
		mCBViews[5].setBoxColor(mPreferences.getInt("cm_fav5", Color.RED));
		mCBViews[6].setBoxColor(mPreferences.getInt("cm_fav6", Color.BLUE));
		
		// Only reads the first box's saved colour; later edits here do not update it.
		colorFavorites = mPreferences.getInt("cm_fav0", Color.WHITE);
		
	// lock, random and play buttons
		mLockBtn = (ImageButton) mActivity.findViewById(R.id.cbvs_lock_btn);
		mLockBtn.setOnClickListener(this);
		mRandomBtn = (ImageButton) mActivity.findViewById(R.id.random_btn);
		mRandomBtn.setOnClickListener(this);
		mPlayBtn = (ImageButton) mActivity.findViewById(R.id.playfade_btn);
		mPlayBtn.setOnClickListener(this);
		
		mIsLock = true;	
		mIsPlay = false;
}
	
	@Override		
	public void onClick(final View v) {
		for (int i=0; i<CBVIEWS.length; i++) {
			if (v.getId() == CBVIEWS[i]) {
				if (i == 0) {
					// The first box is never edited: it sends only while locked, but lights the
					// icon and resets the play button in both modes.
					if(mIsLock) mActivity.msendColor(mCBViews[0].getBoxColor());
					mActivity.openLightIcon(true);
                    pauseplaybtn(); 
                    Log.d("mislock", "");
                }
				else if (i < 7) {
					ballColor(i,mIsLock);
				} else {
					ballColor(i,false);
				}
				return;
			}
		}
		switch (v.getId()) {
			case R.id.cbvs_lock_btn:
				if (mIsLock) {
					mIsLock = false;
					mLockBtn.setBackgroundResource(R.drawable.btn_right); 
					
						
					// Starts at 1 so the first box never pulses. Each box gets its own animation,
					// scaling from 100% to 110% about its centre over 700 ms, then reversing,
					// forever.
					for (int i=1; i<mCBViews.length; i++) {
						am = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, 
								Animation.RELATIVE_TO_SELF, 0.5f);
						am.setDuration(700);
						am.setRepeatCount(Animation.INFINITE);
						am.setRepeatMode(Animation.REVERSE);
						
						mCBViews[i].setBorderColor(Color.WHITE); 
						mCBViews[i].startAnimation(am);
						
					}
					
					
				} else {
					mIsLock = true;
					mLockBtn.setBackgroundResource(R.drawable.btn_modify);
					for (int i=1; i<mCBViews.length; i++) {
						
						mCBViews[i].setOriginalBorderColor(Color.WHITE);
						mCBViews[i].clearAnimation();
					}
					am.cancel();
					
				}
				break;
				
			case R.id.random_btn:
				// A random colour is sent only while locked, but the icon and play reset happen
				// either way.
				if (mIsLock) {
					mActivity.sendRandomColor();
				}
                mActivity.openLightIcon(true);
                pauseplaybtn();
				break;
				
			case R.id.playfade_btn:
				if (mIsPlay) {
					mIsPlay = false;
					mPlayBtn.setBackgroundResource(R.drawable.btn_playfade);
					mActivity.mpauseColor();
				} else {
					mIsPlay = true;
					mPlayBtn.setBackgroundResource(R.drawable.btn_pausefade);	// pause fade
                    mActivity.openLightIcon(true);
					// Starts a fade between the sixth and seventh box colours (indices 5 and 6).
					mActivity.mplaysendColor(mCBViews[5].getBoxColor(), mCBViews[6].getBoxColor(), 
							0f, 0f);
				}
				break;
				
		}
		
		
		
	}
	/**
	 * In edit mode, takes the activity's current light colour, shows it in box i and commits it
	 * under "cm_fav"+i, so box 3 saves to cm_fav3. Otherwise it sends the colour the box already
	 * holds.
	 */
	private void ballColor(int i,boolean lock)
	{
		
		if(lock==false)
		{
			int color = mActivity.msetColorLight();
			mCBViews[i].setBoxColor(color);

			SharedPreferences.Editor ed = mPreferences.edit();
			ed.putInt("cm_fav"+i, color);
			ed.commit();
		}
		else
		{
			mActivity.msendColor(mCBViews[i].getBoxColor());
			mActivity.openLightIcon(true);
            pauseplaybtn();
		}
	}
	/**
	 * Resets only the play flag and icon, without calling mpauseColor; every caller here runs it
	 * right after sending a new colour.
	 */
	public void pauseplaybtn(){
        mIsPlay = false;
        mPlayBtn.setBackgroundResource(R.drawable.btn_playfade);
	}

	
}
