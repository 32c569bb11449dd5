/*
 * Drives the group colour screen: seven colour boxes backed by the preference keys cm_fav0 to
 * cm_fav6, and lock, random and play-fade buttons whose actions go to the hosting activity.
 * initView sets everything up and must precede clicks. The mIsLock flag chooses whether tapping
 * boxes 1 to 6 sends their colour or overwrites and saves it. The mIsPlay flag tracks the fade and
 * is cleared whenever another colour is sent.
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

public class GroupColorModeFragment extends MyGroupFragment implements View.OnClickListener {
	
	/**
	 * The position of each id defines both the box index and its saved key, "cm_fav"+index.
	 */
	private final static int CBVIEWS[] = {R.id.cbv_1, R.id.cbv_2, R.id.cbv_3, 
									R.id.cbv_4, R.id.cbv_5, R.id.cbv_6, R.id.cbv_7};
	
	private ColorBoxView[] mCBViews;
	private ImageButton mLockBtn;
	private ImageButton mRandomBtn;
    private ImageButton mPlayBtn;
	private boolean mIsLock;
	private boolean mIsPlay;
	/**
	 * Assigned only while unlocking, so it is null until the first unlock. Relocking always comes
	 * after an unlock, because the lock starts engaged.
	 */
	private Animation am;

	/**
	 * Holds the first box's saved colour as read during initView.
	 */
	public static int colorFavorites;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.fragment_colormode, container, false);
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		mCBViews = new ColorBoxView[CBVIEWS.length];
		for (int i=0; i<mCBViews.length; i++) {
			// Lookup goes through the activity, so the layout must already be part of its view
			// hierarchy.
			mCBViews[i] = (ColorBoxView) mActivity.findViewById(CBVIEWS[i]);
			mCBViews[i].setOnClickListener(this);
		}
		// Missing keys give per-box defaults; for example, box 1 starts magenta.
		mCBViews[0].setBoxColor(mPreferences.getInt("cm_fav0", Color.WHITE));
		mCBViews[1].setBoxColor(mPreferences.getInt("cm_fav1", Color.MAGENTA));
		mCBViews[2].setBoxColor(mPreferences.getInt("cm_fav2", Color.GREEN));
		mCBViews[3].setBoxColor(mPreferences.getInt("cm_fav3", Color.BLUE));
		mCBViews[4].setBoxColor(mPreferences.getInt("cm_fav4", Color.YELLOW));
		mCBViews[5].setBoxColor(mPreferences.getInt("cm_fav5", Color.RED));
		mCBViews[6].setBoxColor(mPreferences.getInt("cm_fav6", Color.BLUE));
		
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
	
	public void onClick(final View v) {
		for (int i=0; i<CBVIEWS.length; i++) {
			if (v.getId() == CBVIEWS[i]) {
				if (i == 0) {
					// Box 0 is never reassigned; it sends only while locked, yet always lights the
					// icon and stops the play state.
					if(mIsLock) {
                        mActivity.msendColor(mCBViews[0].getBoxColor());
                    }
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
					
					// Skips index 0, so only boxes 1 to 6 pulse. Each one scales between 1.0 and
					// 1.1 around its centre, 700 ms per half-cycle, repeating and reversing
					// without end.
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
					// Undoes the unlock loop: restores the border and stops each box's pulse.
					for (int i=1; i<mCBViews.length; i++) {
						mCBViews[i].setOriginalBorderColor(Color.WHITE);
						mCBViews[i].clearAnimation();
					}
					am.cancel();
				}
				break;
				
			case R.id.random_btn:
				// Random colour goes out only in locked mode; the icon and play reset run
				// regardless.
				if (mIsLock) {
					mActivity.sendRandomColor();
				}
                mActivity.openLightIcon(true);
                pauseplaybtn();
				break;
				
			case R.id.playfade_btn:
				// A second tap pauses through the activity; a first tap fades between the colours
				// of indices 5 and 6.
				if (mIsPlay) {
					mIsPlay = false;
					mPlayBtn.setBackgroundResource(R.drawable.btn_playfade);
					mActivity.mpauseColor();
				} else {
					mIsPlay = true;
					mPlayBtn.setBackgroundResource(R.drawable.btn_pausefade);	// pause fade
                    mActivity.openLightIcon(true);
					mActivity.mplaysendColor(mCBViews[5].getBoxColor(), mCBViews[6].getBoxColor(), 
							0f, 0f);
				}
				break;		
		}	
	}
	
	/**
	 * Unlocked: reads the activity's light colour, shows it in box i and commits it under
	 * "cm_fav"+i, so box 2 writes cm_fav2. Locked: sends the box's current colour.
	 */
	private void ballColor(int i,boolean lock) {	
		if(lock==false) {
			int color = mActivity.msetColorLight();
			mCBViews[i].setBoxColor(color);
			SharedPreferences.Editor ed = mPreferences.edit();
			ed.putInt("cm_fav"+i, color);
			ed.commit();
		} else {
            mActivity.msendColor(mCBViews[i].getBoxColor());
			mActivity.openLightIcon(true);
            pauseplaybtn();
		}
	}
	/**
	 * Only resets the flag and icon and does not pause the activity; the callers here use it just
	 * after sending a colour.
	 */
	public void pauseplaybtn() {
        mIsPlay = false;
        mPlayBtn.setBackgroundResource(R.drawable.btn_playfade);
	}

	
}
