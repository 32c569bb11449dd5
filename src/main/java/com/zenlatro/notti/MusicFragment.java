/*
 * Plays a user-chosen list of audio tracks and turns their sound into light colours.
 * resetMusicList takes the shared list from MusicData and loads track 0. getCurrentMusic picks the
 * track at mCurrentIndex, and setData then shows its title, artist and artwork, paints a blurred
 * copy of the artwork as the background, opens a new MediaPlayer and starts it. A Visualizer on
 * that player's audio session feeds FFT data to updateVisualizer, which reduces it to a brightness
 * scale that sendColor passes to the activity. playMusic keeps the play, previous and next buttons
 * in step with the current track and index.
 */
package com.zenlatro.notti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatro.music.MusicData;
import com.zenlatro.music.MusicUtils;
import com.zenlatro.utils.BitmapUtil;
import com.zenlatro.utils.FastBlur;

import java.util.List;

public class MusicFragment extends MyFragment implements View.OnClickListener {

	private final static String TAG = MusicFragment.class.getName();
	private List<MusicData> mMusicList;

	private LinearLayout mBgLL;
	private ImageButton mLeftBtn;
	private ImageButton mRightBtn;
	private ImageButton mPlayBtn;
	private ImageButton mRandomBtn;
	private ImageButton mShowListBtn;
	private TextView mTitleTv;
	private TextView mArtistTv;
	private ImageView mPicIv;

	/**
	 * True while the current track is meant to be playing; the play button inverts it through
	 * playMusic.
	 */
	public boolean mIsPlay = false;
	/**
	 * Flipped by the random button; while true, sendColor picks a random colour for each capture
	 * instead of the activity's colour.
	 */
	public boolean mRandom = false;
	private MusicData mCurrentMusic;
	private MediaPlayer mMediaPlayer;
	private Visualizer mVisualizer;

	/**
	 * Background size in pixels, cached at the first non-zero read; 0 means it has not been read
	 * yet.
	 */
	private int mBgWidth = 0;
	private int mBgHeight = 0;
	private View mainView;

	private int mState = 0;
	private View musicBg;
	/**
	 * Position of mCurrentMusic in mMusicList; previous and next move it one step and never past
	 * either end.
	 */
	private int mCurrentIndex;
	/**
	 * Number of spectrum bands averaged for brightness, so updateVisualizer reads bytes 0 to 95 of
	 * each capture.
	 */
	private static final int mSpectrumNum = 48;
	private float mScaleLight;
	private long lastCaptureTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_music, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroy();
		// Clears the shared selection after the player is released, so a later resetMusicList
		// finds no tracks.
		MusicData.setMusicList(null);

	}

	/**
	 * Runs from MyFragment.onActivityCreated, after onCreateView has inflated the layout, so the
	 * views can be found through the activity; every button routes to onClick.
	 */
	@Override
	protected void initView() {
		super.initView();

		mBgLL = (LinearLayout) mActivity.findViewById(R.id.music_bg);

		mLeftBtn = (ImageButton) mActivity.findViewById(R.id.music_left_btn);
		mRightBtn = (ImageButton) mActivity.findViewById(R.id.music_right_btn);
		mPlayBtn = (ImageButton) mActivity.findViewById(R.id.music_play_btn);
		mRandomBtn = (ImageButton) mActivity.findViewById(R.id.music_random_btn);
		mShowListBtn = (ImageButton) mActivity.findViewById(R.id.music_list_btn);

		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mPlayBtn.setOnClickListener(this);
		mRandomBtn.setOnClickListener(this);
		mShowListBtn.setOnClickListener(this);

		mTitleTv = (TextView) mActivity.findViewById(R.id.music_title_tv);
		mArtistTv = (TextView) mActivity.findViewById(R.id.music_artist_tv);
		mPicIv = (ImageView) mActivity.findViewById(R.id.music_pic_iv);

	}

	/**
	 * Pauses rather than releases, so the same player can resume from where it stopped.
	 */
	public void stopMusic() {
		playMusic(false);

	}

	/**
	 * Restarting at index 0 loads and starts the first chosen track, or disables the controls when
	 * the list is null or empty.
	 */
	public void resetMusicList() {
		Log.d("Get in", "Music fragment");
		mMusicList = MusicData.getMusicList();
		mCurrentIndex = 0;
		getCurrentMusic();

	}

	/**
	 * Releases the player and the visualizer and sets both to null, so a second call leaves them
	 * alone; setData calls this before building each new player.
	 */
	public void destroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}

		mActivity.clearCommands();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.music_left_btn:
			leftMusic();
			break;
		case R.id.music_right_btn:
			rightMusic();
			break;
		case R.id.music_play_btn:
			playMusic(!mIsPlay);
			break;
		case R.id.music_random_btn:
			mRandom = !mRandom;
			break;
		case R.id.music_list_btn:
			mActivity.showMusicList();
			break;
		default:
			break;
		}
	}

	/**
	 * Needs mCurrentMusic set by getCurrentMusic, and ends by calling playMusic itself, so callers
	 * get a playing track or disabled controls.
	 */
	private void setData() {
		if (mCurrentMusic != null) {

			mTitleTv.setText(mCurrentMusic.title);
			mArtistTv.setText(mCurrentMusic.artist);

			Bitmap bitmap = MusicUtils.getArtwork(mActivity,
					mCurrentMusic.title, mCurrentMusic.id,
					mCurrentMusic.album_id, true);

			// Artwork is scaled to the image view's current size; the background below uses the
			// same call with true.
			Bitmap scaleBitmap = BitmapUtil.getBitmap(bitmap, mPicIv.getWidth(),
					mPicIv.getHeight(), false);
			mPicIv.setImageBitmap(scaleBitmap);

			// The background size is read only once. If the layout is not measured yet and reports
			// 0, the background is left as it is and the size is read again on the next track.
			if (mBgWidth == 0 || mBgHeight == 0) {
				mBgWidth = mBgLL.getWidth();
				mBgHeight = mBgLL.getHeight();
			}
			if (mBgWidth > 0 && mBgHeight > 0) {
				bitmap = BitmapUtil.getBitmap(bitmap, mBgWidth, mBgHeight, true);
				// Crops from the top-left corner to exactly mBgWidth by mBgHeight, which is the
				// size blurArtwork assumes when it draws.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, mBgWidth, mBgHeight);

				Bitmap blurBitmap = blurArtwork(bitmap);
				BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(),
						blurBitmap);
				mBgLL.setBackground(drawable);
			}

			boolean prepared = false;
			try {
				// The old player and visualizer are released first, so only one track plays at a
				// time.
				destroy();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mCurrentMusic.url);
				// Only a failure up to and including prepare() marks the track unplayable; an
				// exception from the visualizer setup is printed and playback still starts below.
				mMediaPlayer.prepare();
				prepared = true;
				// rightMusic returns false only on the last track or when no track is loaded.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						// wrap around to the first track after the last one
						if (!rightMusic()) {
							mCurrentIndex = 0;
							getCurrentMusic();
							playMusic(true);
						}
					}
				});

				// Needs the player to exist, because the Visualizer is bound to its audio session
				// id.
				setupVisualizerFxAndUI();

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!prepared) {
				// A track that cannot be opened leaves no current track: nothing plays and the
				// controls are disabled.
				mMediaPlayer.release();
				mMediaPlayer = null;
				mCurrentMusic = null;
			}

			// Starts the new track, or, when mCurrentMusic is null, only disables the buttons.
			playMusic(true);
		} else {
			// An empty list stops the track that was playing.
			destroy();
			playMusic(false);
		}

	}

	/**
	 * Draws the artwork at one sixth of its size, so a 1080 by 1920 background becomes 180 by 320.
	 * It then darkens the result with a half-transparent black using DARKEN and blurs the small
	 * bitmap, which has 36 times fewer pixels. The BitmapDrawable is stretched back to the
	 * layout's bounds.
	 */
	private Bitmap blurArtwork(Bitmap bitmap) {
		float scaleFactor = 6;

		Bitmap overlay = Bitmap.createBitmap((int) (mBgWidth / scaleFactor),
				(int) (mBgHeight / scaleFactor), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.drawColor(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DARKEN);

		bitmap = FastBlur.doBlur(overlay, 10, true);

		return bitmap;
	}

	/**
	 * Chooses no track when the list is null or the index is past its end, and in every case
	 * reloads the screen and player through setData.
	 */
	private void getCurrentMusic() {
		if (mMusicList != null && mMusicList.size() > mCurrentIndex)
			mCurrentMusic = mMusicList.get(mCurrentIndex);
		else
			mCurrentMusic = null;
		setData();
	}

	/**
	 * Does nothing on the first track or when no track is loaded.
	 */
	private void leftMusic() {
		if (mCurrentMusic != null && mCurrentIndex > 0) {
			mCurrentIndex--;
			getCurrentMusic();
			playMusic(true);
		}
	}

	/**
	 * Returns true only when it moved on; the completion listener treats false as the end of the
	 * list.
	 */
	private boolean rightMusic() {
		if (mCurrentMusic != null && mCurrentIndex < mMusicList.size() - 1) {
			mCurrentIndex++;
			getCurrentMusic();
			playMusic(true);
			return true;
		}
		return false;
	}

	/**
	 * With a track loaded, starts or pauses the player and visualizer together and swaps the
	 * button image; pausing also clears the activity's commands. Previous is enabled only past
	 * index 0 and next only before the last index, so index 2 of 3 tracks enables previous and
	 * disables next.
	 */
	private void playMusic(boolean isPlay) {
		Log.d("play pause is", " pressed");
		if (mCurrentMusic != null) {
			mIsPlay = isPlay;
			if (isPlay) {
				if (mVisualizer != null)
					mVisualizer.setEnabled(true);
				mMediaPlayer.start();
				mPlayBtn.setBackgroundResource(R.drawable.music_stop);
			} else {

				if (mVisualizer != null)
					mVisualizer.setEnabled(false);
				mMediaPlayer.pause();
				mPlayBtn.setBackgroundResource(R.drawable.music_play);
				mActivity.clearCommands();
			}

			mPlayBtn.setEnabled(true);
			mLeftBtn.setEnabled(mCurrentIndex > 0);
			mRightBtn.setEnabled(mCurrentIndex < mMusicList.size() - 1);
		}
		else {
			mLeftBtn.setEnabled(false);
			mRightBtn.setEnabled(false);
			mPlayBtn.setEnabled(false);
			mPlayBtn.setBackgroundResource(R.drawable.music_play);
		}

	}

	/**
	 * Uses the smallest allowed capture size and half the maximum capture rate; the last two flags
	 * request FFT data only, so onFftDataCapture is the callback that fires.
	 */
	private void setupVisualizerFxAndUI() {
		int maxCR = Visualizer.getMaxCaptureRate();
		mVisualizer = new Visualizer(
				mMediaPlayer.getAudioSessionId());
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
		mVisualizer
				.setDataCaptureListener(
						new Visualizer.OnDataCaptureListener() {
							@Override
							public void onWaveFormDataCapture(
									Visualizer visualizer, byte[] bytes,
									int samplingRate) {
								updateVisualizer(bytes);
							}

							@Override
							public void onFftDataCapture(Visualizer visualizer,
									byte[] bytes, int samplingRate) {
								updateVisualizer(bytes);
							}
						}, maxCR / 2, false, true);
	}

	/**
	 * Band 0 is the magnitude of byte 0, and band j is the length of the pair at bytes 2j and
	 * 2j+1. Magnitudes from 128 to 181 turn negative in the byte cast and are reset to 127, so
	 * every band lies between 0 and 127. If the 48 bands average 10, mScaleLight becomes 0.5.
	 */
	public void updateVisualizer(byte[] bytes) {
		// magnitudes of the first spectrum bands, averaged into a brightness scale
		byte[] model = new byte[bytes.length / 2 + 1];
		model[0] = (byte) Math.abs(bytes[0]);
		for (int i = 2, j = 1; j < mSpectrumNum;) {
			model[j] = (byte) Math.hypot(bytes[i], bytes[i + 1]);
			i += 2;
			j++;
		}
		float amplitudeDB = 0;
		float a = 0;
		for (int i = 0; i < mSpectrumNum; ++i) {
			if (model[i] < 0)
				model[i] = Byte.MAX_VALUE;
			a += model[i];
		}
		amplitudeDB = a / mSpectrumNum;
		mScaleLight = amplitudeDB / 20.0f;
		sendColor();

	}
	/**
	 * Passes 1 minus mScaleLight to setColorLight, so louder captures give a smaller value; with
	 * mScaleLight at 0.5, the colour goes out with 0.5.
	 */
	private void sendColor() {
		int maxColor = 255;
		int color;
		lastCaptureTime = System.currentTimeMillis();
		if (mRandom)
			color = Color.rgb((int) Math.round(Math.random() * maxColor),
				(int) Math.round(Math.random() * maxColor),
				(int) Math.round(Math.random() * maxColor));
		else
			color = SingleMainActivity.getColor();
		mActivity.musicsendColor(mActivity.setColorLight(color, 1.0f - mScaleLight));
	}

}
