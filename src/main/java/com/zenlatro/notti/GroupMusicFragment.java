/*
 * Plays the track list held by MusicData and turns the audio into light. A Visualizer on the
 * MediaPlayer's session delivers FFT frames; updateVisualizer averages their magnitudes into a
 * brightness, and sendColor scales the activity's stored color, or a random one, and sends it
 * through musicsendColor. Track changes run through getCurrentMusic then setData, which rebuilds
 * player and visualizer and calls playMusic(true). A null mCurrentMusic means no playable track;
 * leftMusic, rightMusic and playMusic check it first. destroy releases player and visualizer and
 * clears queued commands on each track change and on fragment destruction.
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

public class GroupMusicFragment extends MyGroupFragment implements View.OnClickListener
{
	private static final String TAG = MusicFragment.class.getName();

	/**
	 * Number of magnitude bins averaged; updateVisualizer reads FFT bytes 0 to 95.
	 */
	private static final int mSpectrumNum = 48;

	private MediaPlayer mMediaPlayer;
	private Visualizer mVisualizer;
	private LinearLayout mBgLL;
	private ImageButton mLeftBtn, mRightBtn, mPlayBtn, mRandomBtn, mShowListBtn;
	private ImageView mPicIv;
	private TextView mTitleTv, mArtistTv;

	private long lastCaptureTime;

	/* data */
	private List<MusicData> mMusicList;
	private int mCurrentIndex;
	private MusicData mCurrentMusic;

	public boolean mIsPlay = false;
	/**
	 * Toggled by the random button and cleared by the activity when a color is picked; read on
	 * every capture.
	 */
	public boolean mRandom = false;
	/**
	 * Average magnitude divided by 20; sendColor uses 1 minus this as the brightness fraction.
	 */
	private float mScaleLight;

	/**
	 * Cached background size, read from the layout only while a side is still 0.
	 */
	private int mBgWidth = 0;
	private int mBgHeight = 0;

	private View mainView;
	private View musicBg;
	private int mState = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_music, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		destroy();
		// Clears the shared list so a later fragment does not reuse it.
		MusicData.setMusicList(null);
	}

	@Override
	protected void initView()
	{
		super.initView();

		/* music player */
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

	public void stopMusic()
	{
		playMusic(false);
	}

	public void resetMusicList()
	{
		Log.d("Get in", "Music fragment");
		mMusicList = MusicData.getMusicList();
		// Starting at index 0 loads and plays the first track through getCurrentMusic and setData.
		mCurrentIndex = 0;
		getCurrentMusic();
	}

	public void destroy()
	{
		if (mMediaPlayer != null)
		{
			// Stop before release; the nulled fields tell playMusic and setData there is no player
			// or visualizer.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mVisualizer != null)
		{
			mVisualizer.release();
			mVisualizer = null;
		}

		// Drops BLE commands still queued, so the lights stop following old audio.
		mActivity.clearCommands();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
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
				// Takes effect on the next capture.
				mRandom = !mRandom;
				break;
			case R.id.music_list_btn:
				mActivity.showMusicList();
				break;
		}
	}

	private void setData()
	{
		if (mCurrentMusic == null)
		{
			// An empty list stops the track that was playing.
			destroy();
			playMusic(false);
			return;
		}

		mTitleTv.setText(mCurrentMusic.title);
		mArtistTv.setText(mCurrentMusic.artist);

		// The artwork is loaded once and used for both the thumbnail and the background.
		Bitmap picSrc = MusicUtils.getArtwork(mActivity, mCurrentMusic.title, mCurrentMusic.id,
				mCurrentMusic.album_id, true);

		mPicIv.setImageBitmap(BitmapUtil.getBitmap(picSrc, mPicIv.getWidth(), mPicIv.getHeight(), false));

		// The size is measured once and reused. It is read again only while either side is still
		// 0, and until then the background is left as it is.
		if (mBgWidth == 0 || mBgHeight == 0)
		{
			mBgWidth = mBgLL.getWidth();
			mBgHeight = mBgLL.getHeight();
		}

		if (mBgWidth > 0 && mBgHeight > 0)
		{
			Bitmap bg = BitmapUtil.getBitmap(picSrc, mBgWidth, mBgHeight, true);
			// Crops from the top-left to exactly the cached size before blurring.
			bg = Bitmap.createBitmap(bg, 0, 0, mBgWidth, mBgHeight);
			bg = blurArtwork(bg);
			BitmapDrawable bgDrawable = new BitmapDrawable(mActivity.getResources(), bg);
			mBgLL.setBackground(bgDrawable);
		}

		boolean prepared = false;
		try
		{
			// The previous player and visualizer are released before a new player is built;
			// prepare blocks until the file is ready.
			destroy();
			// 音乐播放
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mCurrentMusic.url);
			mMediaPlayer.prepare();
			prepared = true;
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{

				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// rightMusic returns false on the last track, so playback wraps to index 0.
					if (!rightMusic())
					{
						mCurrentIndex = 0;
						getCurrentMusic();
						playMusic(true);
					}
				}
			});
			// Set up after prepare because the visualizer attaches to this player's audio session
			// id.
			setupVisualizerFxAndUI();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (!prepared)
		{
			// A track that cannot be opened leaves no current track: nothing plays and the
			// controls are disabled.
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentMusic = null;
		}

		// After a failed prepare mCurrentMusic is null, so this only disables the controls.
		playMusic(true);
	}

	/**
	 * 缩小并模糊背景图
	 */
	private Bitmap blurArtwork(Bitmap bitmap)
	{
		// Drawing at 1/6 scale shrinks a 600x300 background to 100x50, so the blur works on a
		// small bitmap; DARKEN with a 100-alpha black dims it first.
		float ratio = 1f / 6f;
		Bitmap input = Bitmap.createBitmap((int) (mBgWidth / 6f), (int) (mBgHeight / 6f), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(input);
		canvas.scale(ratio, ratio);
		Paint palette = new Paint();
		palette.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bitmap, 0, 0, palette);
		canvas.drawColor(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DARKEN);
		return FastBlur.doBlur(input, 10, true);
	}

	private void getCurrentMusic()
	{
		// A missing list or an index past its end leaves no current track. setData then stops the
		// player and playMusic disables the controls.
		if (mMusicList != null && mMusicList.size() > mCurrentIndex)
			mCurrentMusic = mMusicList.get(mCurrentIndex);
		else
			mCurrentMusic = null;

		setData();
	}

	private void leftMusic()
	{
		// No-op on the first track or when nothing is loaded.
		if (mCurrentMusic == null || mCurrentIndex <= 0)
			return;

		mCurrentIndex--;
		getCurrentMusic();
		playMusic(true);
	}

	private boolean rightMusic()
	{
		// Returns false on the last track or when nothing is loaded, which onCompletion uses to
		// wrap.
		if (mCurrentMusic == null || mCurrentIndex >= mMusicList.size() - 1)
			return false;

		mCurrentIndex++;
		getCurrentMusic();
		playMusic(true);

		return true;
	}

	private void playMusic(boolean b)
	{
		Log.d("play pause is", " pressed");
		if (mCurrentMusic == null)
		{
			mLeftBtn.setEnabled(false);
			mRightBtn.setEnabled(false);
			mPlayBtn.setEnabled(false);
			mPlayBtn.setBackgroundResource(R.drawable.music_play);
			return;
		}
		// Stored before acting, so the play button flips from this value.
		mIsPlay = b;
		if (!b)
		{
			if (mVisualizer != null)
			{
				mVisualizer.setEnabled(false);
			}
			mMediaPlayer.pause();
			mPlayBtn.setBackgroundResource(R.drawable.music_play);
			// Pausing clears queued commands so no stale colors arrive after the music stops.
			mActivity.clearCommands();
		}
		else
		{
			if (mVisualizer != null)
			{
				mVisualizer.setEnabled(true);
			}
			mMediaPlayer.start();
			mPlayBtn.setBackgroundResource(R.drawable.music_stop);
		}
		mPlayBtn.setEnabled(true);
		// Example with 3 tracks at index 2: left is enabled, right disabled.
		mLeftBtn.setEnabled(mCurrentIndex > 0);
		mRightBtn.setEnabled(mCurrentIndex < mMusicList.size() - 1);
	}

	private void setupVisualizerFxAndUI()
	{
		// The callback rate is half the maximum, in millihertz as the Visualizer API uses.
		int mRate = Visualizer.getMaxCaptureRate();
		int audioSessionId = mMediaPlayer.getAudioSessionId();

		mVisualizer = new Visualizer(audioSessionId);

		// The smallest supported capture size; updateVisualizer needs at least 96 FFT bytes.
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);

		// 只采集 FFT 数据
		mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener()
		{
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate)
			{

				updateVisualizer(waveform);

			}

			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate)
			{

				updateVisualizer(fft);

			}
		}, mRate / 2, false, true);

	}

	/*
	 * 从fft数组中获取幅值数组，按平均幅值计算亮度
	 */
	public void updateVisualizer(byte[] fft)
	{
		// Byte 0 is the DC term, taken as is; pairs from byte 2 on are real and imaginary parts,
		// so model[1..47] get their magnitudes. A magnitude above 127 turns negative in the byte
		// cast: (100, 100) gives 141, stored as -115.
		byte[] model = new byte[fft.length / 2 + 1];

		model[0] = (byte) Math.abs(fft[0]);
		int j = 1;

		for (int i = 2; i < mSpectrumNum * 2;)
		{
			model[j] = (byte) Math.hypot(fft[i], fft[i + 1]);
			i += 2;
			j++;
		}

		// 处理结束开始发送颜色命令
		float dbValue = 0;
		for (j = 0; j < mSpectrumNum; j++)
		{
			// Negative entries, including those wrapped by the cast, count as the loudest value,
			// 127.
			if (model[j] < 0)
			{
				// 某些 fft 返回数据中存在负值，此处特殊处理
				model[j] = Byte.MAX_VALUE;
			}
			dbValue = dbValue + model[j];
		}
		// Average of 48 bins over 20: a sum of 960 gives 1, so sendColor uses fraction 0 and the
		// color is unchanged; silence gives fraction 1 and black; an average above 20 goes
		// negative and moves toward white.
		dbValue = dbValue / mSpectrumNum / 20;
		mScaleLight = dbValue;
		sendColor();
	}

	private void sendColor()
	{
		lastCaptureTime = System.currentTimeMillis();

		int aimColor;
		if (mRandom)
		{
			int R = (int) Math.round(Math.random() * 255);
			int G = (int) Math.round(Math.random() * 255);
			int B = (int) Math.round(Math.random() * 255);
			aimColor = Color.rgb(R, G, B);
		}
		else
		{
			aimColor = mActivity.getColor();
		}
		// Brightness comes from the latest capture, so the light follows the music loudness.
		int color = mActivity.setColorLight(aimColor, 1 - mScaleLight);
		mActivity.musicsendColor(color);
	}

}
