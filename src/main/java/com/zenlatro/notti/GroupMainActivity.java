/*
 * Drives a group of BLE lights from one screen: a color picker, a brightness seek bar, a white
 * swatch and an on/off button all end in sendNottiColor, which writes an RGB command to each
 * address in deviceAddresses that has a characteristic from getF3UUID. The chosen color and
 * brightness fraction live in static fields, so the music fragment reads them through getColor and
 * getPerLight and sends through musicsendColor. Picker and seek bar changes go through
 * runLightAsyncTask, which waits, then applies the latest seek bar value once. The bottom radio
 * group switches two stacked fragments, and the music fragment's list is reloaded when the list
 * activity returns.
 */
package com.zenlatro.notti;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlatro.blecmd.SimpleCommand;
import com.zenlatro.view.ColorBoxView;
import com.zenlatro.view.ColorPickView;
import com.zenlatro.witti.WittiGroupControlActivity;

public class GroupMainActivity extends WittiGroupControlActivity implements
		View.OnClickListener, ColorPickView.OnColorChangedListener, SeekBar.OnSeekBarChangeListener,
		RadioGroup.OnCheckedChangeListener
{
	private final static String TAG = "GroupMainActivity";
	private static final String LIST_FRAGMENT_TAG = "list_fragment";

	/**
	 * FRAGMENTS and RBS are parallel: in onCheckedChanged the radio id at index i shows the
	 * fragment at index i, so both arrays must keep the same length and order.
	 */
	private final static int[] FRAGMENTS = { R.id.colormode_fragment,
			R.id.music_fragment };
	private final static int[] RBS = { R.id.rb_mode, R.id.rb_music };

	private boolean isActive;

	/* control */
	private TextView mTop;
	private ColorPickView mCPVIew;
	private SeekBar mSeekBar;
	private ColorBoxView mCBView;

	private ImageButton mLightBtn;
	private boolean mLightOpen = true;
	/**
	 * Brightness fraction mProgress / 255, static so the fragment and the static getPerLight read
	 * the same value.
	 */
	private static float mPer;
	/**
	 * Seek bar value inverted as 255 - progress, so progress 0 gives 255, which maps to fraction 1
	 * and a black light.
	 */
	private int mProgress;
	private AsyncTask<Object, Object, Object> mAsyncTask;
	/**
	 * True while no delayed apply is pending; runLightAsyncTask clears it and onPostExecute sets
	 * it back only for request 3.
	 */
	private boolean mAsyncTaskLock = true;

	/**
	 * Base color before brightness scaling, white until the picker or swatch changes it.
	 */
	private static int mColor = Color.WHITE;

	/* other */
	private FragmentManager mFragmentManager;
	private MyGroupFragment[] mFragments;
	
	/* bottom */
	private RadioGroup mBottomRg;

	/**
	 * Set in initView and returned by getActivity.
	 */
	private static GroupMainActivity mMainActivity;

	@Override
	protected void initView()
	{
		super.initView();
		setContentView(R.layout.activity_groupmain);

		mMainActivity = this;

		/* control */
		mTop = (TextView) findViewById(R.id.title_top);
		mTop.setText("Notti Group");
		ImageButton mBackBtn = (ImageButton) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);

		mCPVIew = (ColorPickView) findViewById(R.id.color_picker_view);
		mCPVIew.setSaveLocation(); // 读取保存的 seekbar 位置
		mCPVIew.setOnColorChangedListener(this);
		mSeekBar = (SeekBar) findViewById(R.id.light_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);

		mCBView = (ColorBoxView) findViewById(R.id.set_cbwhite);
		mCBView.setBoxColor(Color.WHITE);
		mCBView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mColor = Color.WHITE;
				sendNottiColor(Color.WHITE);
			}
		});

		mLightBtn = (ImageButton) findViewById(R.id.light_btn);
		mLightBtn.setOnClickListener(this);

		/* other ui */
		mFragmentManager = getSupportFragmentManager();
		mFragments = new MyGroupFragment[FRAGMENTS.length];

		// Each fragment is found by id and hidden in its own transaction, then the first is shown,
		// so the color-mode fragment is visible at start.
		for (int i = 0; i < FRAGMENTS.length; i++)
		{
			mFragments[i] = (MyGroupFragment) mFragmentManager
					.findFragmentById(FRAGMENTS[i]);
			mFragmentManager.beginTransaction().hide(mFragments[i]).commit();
		}

		mFragmentManager.beginTransaction().show(mFragments[0]).commit();
		
		mBottomRg = (RadioGroup) findViewById(R.id.bottom_rg);
		mBottomRg.setOnCheckedChangeListener(this);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		isActive = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isActive = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void clearCommands()
	{
		// Skips addresses without a characteristic; does nothing when the manager is null.
		if (wittiBLEManager != null)
		{
			for (String address : deviceAddresses)
			{
				if (wittiBLEManager.getF3UUID(address) != null)
				{
					wittiBLEManager.clearCommands(address);
				}
			}
		}
	}

	@Override
	public void onColorChange(int color)
	{
		// Clearing mRandom makes the music path use the picked color instead of random ones; the
		// cast needs music_fragment to be a GroupMusicFragment.
		GroupMusicFragment f = (GroupMusicFragment) getSupportFragmentManager()
				.findFragmentById(R.id.music_fragment);
		f.mRandom = false;
		// 存储颜色
		setColor(color);
		// 发送颜色
		sendNottiColor(color); // 控制notti
		// The color goes out unscaled at once, then the delayed apply resends it scaled by the
		// current brightness about 100 ms later.
		runLightAsyncTask(3, 100);
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser)
	{
		// 根据进度计算颜色
		mProgress = 255 - progress;
		// Example: progress 0 gives 255 and the off icon; progress 55 gives 200 and the on icon.
		if (mProgress == 255)
		{
			openLightIcon(false);
		}
		else
		{
			openLightIcon(true);
		}

		// Calls arriving while one apply is pending are dropped, but the pending one reads
		// mProgress when it finishes, so the latest position wins.
		runLightAsyncTask(3, 100);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar)
	{

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
				Log.d("back button is", "pressed");
				onBackPressed();
				break;
			case R.id.light_btn: // 光开关颜色保存
				// 根据打开状态分别计算
				if (mLightOpen)
				{// 已打开，转为关闭
					openLightIcon(false);
					sendNottiColor(Color.BLACK);
				}
				else
				{// 已关闭，转为打开
					openLightIcon(true);
					int aimColor = setColorLight(getColor(), getPerLight());
					sendNottiColor(aimColor);
				}
				break;
		}
	}

	public void sendNottiColor(int color)
	{
		// Two fixed leading bytes, then red, green and blue, each cut to a byte by intToByte, so a
		// red of 255 is sent as -1.
		final byte[] LIGHT_COMMAND = new byte[5];
		LIGHT_COMMAND[0] = 6;
		LIGHT_COMMAND[1] = 1;
		LIGHT_COMMAND[2] = intToByte(Color.red(color));
		LIGHT_COMMAND[3] = intToByte(Color.green(color));
		LIGHT_COMMAND[4] = intToByte(Color.blue(color));

		if (wittiBLEManager != null)
		{
			// One command per address that has a characteristic; nothing is sent when the manager
			// is null.
			for (String address : deviceAddresses)
			{
				BluetoothGattCharacteristic uuid = wittiBLEManager
						.getF3UUID(address);
				if (uuid != null)
				{
					wittiBLEManager.sendDirectBLECommand(address,
							new SimpleCommand(uuid, LIGHT_COMMAND));
				}
			}
		}
	}

	/**
	 * req picks the action in onPostExecute and only 3 is handled; speed is the sleep in
	 * milliseconds before it runs.
	 */
	private void runLightAsyncTask(final int req, final int speed)
	{
		if (mAsyncTaskLock)
		{
			mAsyncTaskLock = false;
			mAsyncTask = new AsyncTask<Object, Object, Object>()
			{
				@Override
				protected Object doInBackground(Object... params)
				{
					try
					{
						Thread.sleep(speed);
					}
					catch (InterruptedException e)
					{
						// An interrupt is only logged; onPostExecute still runs and sends.
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result)
				{
					switch (req)
					{
					case 3:
						// onPostExecute runs on the UI thread, so views can be touched here.
						// Example: mProgress 200 stores 200 / 255 ≈ 0.784.
						mCPVIew.setLightValue(mProgress, true);
						// 存储 percent
						setPerLight(mProgress / 255.0f);
						// 根据当前保存的颜色和亮度发送一次 命令
						int aimColor1 = setColorLight(getColor(),
								getPerLight());
						sendNottiColor(aimColor1);
						// Moving the bar below its end reopens the icon after a switch-off.
						if (!mLightOpen && mProgress < 255)
						{
							openLightIcon(true);
						}
						// The lock is released only after the command is sent, so the next change
						// can schedule another apply.
						mAsyncTaskLock = true;
						break;
					default:
						break;
					}
				}
			};
			mAsyncTask.execute();
		}
	}

	/**
	 * mLightOpen is what the light button reads to decide whether to switch off or on.
	 */
	public void openLightIcon(boolean open)
	{
		mLightOpen = open;

		if (open)
		{
			mLightBtn.setBackgroundResource(R.drawable.btn_light);
		}
		else
		{
			mLightBtn.setBackgroundResource(R.drawable.btn_light_close);
		}
	}

	public int msetColorLight()
	{
		return setColorLight(getColor(), getPerLight());
	}

	/**
	 * A positive per darkens each channel by (1 - per): red 200 at 0.25 gives 150, and 1 gives 0.
	 * A per of zero or less moves toward white as channel - per * (255 - channel): red 200 at -0.5
	 * gives 227. Zero returns the color unchanged.
	 */
	public int setColorLight(int color, float per)
	{
		int R, G, B;
		if (per <= 0)
		{
			R = (int) (Color.red(color) - per
					* (255 - Color.red(color)));
			G = (int) (Color.green(color) - per
					* (255 - Color.green(color)));
			B = (int) (Color.blue(color) - per
					* (255 - Color.blue(color)));
		}
		else
		{
			R = (int) ((1 - per) * Color.red(color));
			G = (int) ((1 - per) * Color.green(color));
			B = (int) ((1 - per) * Color.blue(color));
		}
		return Color.rgb(R, G, B);
	}

	/**
	 * Eight bytes: two fixed leading bytes, then the RGB of colorf, then the RGB of colorb, sent
	 * to each address with a characteristic.
	 */
	public void sendChangeColor(int colorf, int colorb)
	{
		byte[] LIGHT_COMMAND_F = new byte[8];
		LIGHT_COMMAND_F[0] = 9;
		LIGHT_COMMAND_F[1] = 8;
		LIGHT_COMMAND_F[2] = intToByte(Color.red(colorf));
		LIGHT_COMMAND_F[3] = intToByte(Color.green(colorf));
		LIGHT_COMMAND_F[4] = intToByte(Color.blue(colorf));
		LIGHT_COMMAND_F[5] = intToByte(Color.red(colorb));
		LIGHT_COMMAND_F[6] = intToByte(Color.green(colorb));
		LIGHT_COMMAND_F[7] = intToByte(Color.blue(colorb));
		if (wittiBLEManager != null)
		{
			for (String address : deviceAddresses)
			{
				BluetoothGattCharacteristic uuid = wittiBLEManager
						.getF3UUID(address);
				if (uuid != null)
				{
					wittiBLEManager.sendDirectBLECommand(address,
							new SimpleCommand(uuid, LIGHT_COMMAND_F));
				}
			}
		}
	}

	/**
	 * Each color is scaled by its own fraction through setColorLight before both go out in one
	 * command.
	 */
	public void mplaysendColor(int colorf, int colorb, float perf, float perb)
	{
		int aimColorf = setColorLight(colorf, perf);
		int aimColorb = setColorLight(colorb, perb);
		sendChangeColor(aimColorf, aimColorb);
	}

	/**
	 * Resends the stored color at the stored brightness.
	 */
	public void mpauseColor()
	{
		// 根据当前保存的颜色和亮度发送一次 命令
		int aimColor1 = setColorLight(getColor(), getPerLight());
		sendNottiColor(aimColor1);
	}

	public void msendColor(int color)
	{

		// Same five-byte layout and sending loop as sendNottiColor.
		final byte[] LIGHT_COMMAND = new byte[5];
		LIGHT_COMMAND[0] = 0x06;
		LIGHT_COMMAND[1] = 0x01;
		LIGHT_COMMAND[2] = intToByte(Color.red(color));
		LIGHT_COMMAND[3] = intToByte(Color.green(color));
		LIGHT_COMMAND[4] = intToByte(Color.blue(color));
		if (wittiBLEManager != null)
		{
			for (String address : deviceAddresses)
			{
				BluetoothGattCharacteristic uuid = wittiBLEManager
						.getF3UUID(address);
				if (uuid != null)
				{
					wittiBLEManager.sendDirectBLECommand(address,
							new SimpleCommand(uuid, LIGHT_COMMAND));
				}
			}
		}
	}

	public void musicsendColor(int color)
	{

		// Same five-byte layout as sendNottiColor; this is the path the music fragment uses for
		// each capture.
		final byte[] LIGHT_COMMAND = new byte[5];

		LIGHT_COMMAND[0] = 0x06;
		LIGHT_COMMAND[1] = 0x01;
		LIGHT_COMMAND[2] = intToByte(Color.red(color));
		LIGHT_COMMAND[3] = intToByte(Color.green(color));
		LIGHT_COMMAND[4] = intToByte(Color.blue(color));
		if (wittiBLEManager != null)
		{
			for (String address : deviceAddresses)
			{
				BluetoothGattCharacteristic uuid = wittiBLEManager
						.getF3UUID(address);
				if (uuid != null)
				{
					wittiBLEManager.sendDirectBLECommand(address,
							new SimpleCommand(uuid, LIGHT_COMMAND));
				}
			}
		}
	}

	public void sendRandomColor()
	{
		// A fixed three-byte payload that carries no color.
		final byte[] LIGHT_COMMAND = new byte[3];
		LIGHT_COMMAND[0] = 0x04;
		LIGHT_COMMAND[1] = 0x05;
		LIGHT_COMMAND[2] = 0x20;
		if (wittiBLEManager != null)
		{

			for (String address : deviceAddresses)
			{
				BluetoothGattCharacteristic uuid = wittiBLEManager
						.getF3UUID(address);
				if (uuid != null)
				{
					wittiBLEManager.sendDirectBLECommand(address,
							new SimpleCommand(uuid, LIGHT_COMMAND));
				}
			}
		}
	}

	/**
	 * Keeps the low 8 bits: 255 becomes -1 and 256 becomes 0.
	 */
	public static byte intToByte(int i)
	{
		return (byte) (i & 0xFF);
	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int id)
	{
		// Hides every fragment and shows only the one whose radio id matches; an id that matches
		// none leaves all of them hidden.
		for (int i = 0; i < FRAGMENTS.length; i++)
		{
			mFragmentManager.beginTransaction().hide(mFragments[i]).commit();

			if (RBS[i] == id)
			{
				mFragmentManager.beginTransaction().show(mFragments[i])
						.commit();
			}
		}

	}
	
	public void showMusicList()
	{
		Intent intent = new Intent(this, MusicListActivity.class);
		// Request code 2 is the one onActivityResult handles.
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A result without a data Intent is ignored even for request 2, so the list is not
		// reloaded.
		if (data == null)
		{
			return;
		}

		switch (requestCode)
		{
		case 2:
			Log.d("TEST", "music mode");
			GroupMusicFragment f = (GroupMusicFragment) getSupportFragmentManager()
					.findFragmentById(R.id.music_fragment);
			// Reloads the list from MusicData and starts the first track.
			f.resetMusicList();
			break;

		default:
			break;
		}
	}
	
	public static GroupMainActivity getActivity()
	{
		return mMainActivity;
	}
	
	public static int getColor()
	{
		return mColor;
	}

	public static void setColor(int color)
	{
		GroupMainActivity.mColor = color;
	}

	/**
	 * Same formula as setColorLight, but static.
	 */
	public static int setmusicColorLight(int color, float per)
	{
		int R, G, B;
		if (per <= 0)
		{
			R = (int) (Color.red(color) - per
					* (255 - Color.red(color)));
			G = (int) (Color.green(color) - per
					* (255 - Color.green(color)));
			B = (int) (Color.blue(color) - per
					* (255 - Color.blue(color)));
		}
		else
		{
			R = (int) ((1 - per) * Color.red(color));
			G = (int) ((1 - per) * Color.green(color));
			B = (int) ((1 - per) * Color.blue(color));
		}
		return Color.rgb(R, G, B);
	}

	public static float getPerLight()
	{
		return mPer;
	}

	public static void setPerLight(float per)
	{
		GroupMainActivity.mPer = per;
	}

}
