/*
 * Hosts the control screen for one connected light: a color picker, a brightness seek bar, a light
 * on/off button, and four fragments switched by a bottom radio group. User actions become short
 * byte frames that go through the inherited wittiBLEManager to mDeviceAddress, with F3UUID() or
 * F5UUID() as the target. The chosen color and the brightness factor are kept in static fields and
 * exposed by static accessors. The color actually sent is that color scaled by setColorLight.
 * Picker and button colors pass through a 200 ms debounce in SendColorRunnable, and seek bar
 * changes are merged by a single pending AsyncTask. Notification, alarm and time settings are
 * stored in nottiInfo and sent as their own frames.
 */
package com.zenlatro.notti;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlatro.blecmd.SimpleCommand;
import com.zenlatro.blecmd.SyncTimeCommand;
import com.zenlatro.view.ColorBoxView;
import com.zenlatro.view.ColorPickView;
import com.zenlatro.witti.WittiControlActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the listener for its own buttons, the color picker, the seek bar and the bottom radio
 * group. initView has to run before any sender, because it sets nottiInfo, the views and the
 * fragment array those senders use.
 */
public  class SingleMainActivity extends WittiControlActivity implements
        View.OnClickListener, ColorPickView.OnColorChangedListener,
        SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * True only between onResume and onPause; volatile so that a read from another thread sees the
     * latest value.
     */
    private static volatile boolean isActive = false;
    public static final int SET_NOTIFICATION = 200;

    /**
     * Returns true whenever this screen is not in the foreground, including before any instance
     * has ever been resumed.
     */
    public static boolean canReceiveNotification(){
        return !isActive;
    }

    private static final String LIST_FRAGMENT_TAG = "list_fragment";
    private static final String TAG = "SingleMainActivity";
    private TextView mTop;
    private ColorPickView mCPVIew;
    private ColorBoxView mCBView;
    private ImageButton mLightBtn;
    private SeekBar mSeekBar;
    private int mProgress;
    private AsyncTask<Object, Object, Object> mAsyncTask;
    private boolean mLightOpen = true;
    private RadioGroup mBottomRg;
    private FragmentManager mFragmentManager;
    /**
     * Filled in initView from the layout, in the same order as FRAGMENTS.
     */
    private MyFragment[] mFragments;

    /**
     * FRAGMENTS and RBS are matched by index: checking the radio button RBS[i] shows the fragment
     * FRAGMENTS[i], so both arrays must keep the same order and length.
     */
    private static final int[] FRAGMENTS = { R.id.colormode_fragment,
            R.id.notification_fragment, R.id.music_fragment,
            R.id.setting_fragment };

    private static final int[] RBS = { R.id.rb_mode, R.id.rb_notification,
            R.id.rb_music, R.id.rb_setting };

    /**
     * Set by the most recent initView and returned by getActivity; onDestroy does not clear it.
     */
    private static SingleMainActivity mMainActivity;

    /**
     * Gate for runLightAsyncTask: true when no delayed brightness update is pending, false while
     * one waits.
     */
    private boolean mAsyncTaskLock = true;
    /**
     * Static, so the base color and the brightness factor are shared by every instance. mPer
     * starts at 0, which leaves a color unchanged in setColorLight.
     */
    private static int mColor = Color.WHITE;
    private static float mPer;

    /**
     * Keeps only the low 8 bits, e.g. 200 becomes byte 0xC8 (-56 in Java), so color channels 0 to
     * 255 pass without loss.
     */
    public static byte intToByte(int a){
        return (byte) (a&0xff);
    }

    /**
     * Created with the activity, so runnables posted here, such as the debounced color send and
     * the alarm follow-up, run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The pending debounced send, or null when none is scheduled; msendColor creates it and its
     * own run method resets it.
     */
    private SendColorRunnable sendColorRunnable;
    private NottiInfo nottiInfo;

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_singlemain);
        mMainActivity = this;

        // nottiInfo comes from NottiInfo for this device address and backs every notification and
        // alarm setter below.
        nottiInfo = NottiInfo.setCurrentNottiInfo(mDeviceAddress);



        mTop = (TextView) findViewById(R.id.title_top);
        mTop.setText(mDeviceName);
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        ImageButton settingBtn = (ImageButton) findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(this);

        mCPVIew = (ColorPickView) findViewById(R.id.color_picker_view);
        mCPVIew.setSaveLocation();
        mCPVIew.setOnColorChangedListener(this);

        mSeekBar = (SeekBar) findViewById(R.id.light_seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);

        mCBView = ((ColorBoxView) findViewById(R.id.set_cbwhite));
        mCBView.setBoxColor(Color.WHITE);
        // The white box stores white as the base color and sends it unscaled, without applying the
        // current brightness factor.
        mCBView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(Color.WHITE);
                sendNottiColor(mColor);
            }
        });
        this.mLightBtn = ((ImageButton) findViewById(R.id.light_btn));
        this.mLightBtn.setOnClickListener(this);

        this.mFragmentManager = getSupportFragmentManager();
        this.mFragments = new MyFragment[FRAGMENTS.length];
        // Each fragment is hidden, and then the first one is shown, so the screen opens on
        // FRAGMENTS[0]; every hide and show is its own committed transaction.
        for (int i = 0; i < FRAGMENTS.length; i++) {
            this.mFragments[i] = ((MyFragment) this.mFragmentManager
                    .findFragmentById(FRAGMENTS[i]));
            this.mFragmentManager.beginTransaction().hide(this.mFragments[i])
                    .commit();
        }
        this.mFragmentManager.beginTransaction().show(this.mFragments[0])
                .commit();

        this.mBottomRg = ((RadioGroup) findViewById(R.id.bottom_rg));
        this.mBottomRg.setOnCheckedChangeListener(this);

    }

    public void onResume(){
        super.onResume();
        isActive = true;
    }

    public void onPause(){
        super.onPause();
        isActive = false;
    }

    public void onDestroy(){
        super.onDestroy();
    }


    public NottiInfo getNottiInfo(){
        return nottiInfo;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Updates the title and sends the new name through F5UUID(). The frame is [total length, 0x02,
     * name bytes]: "Lamp" gives 4 bytes and the 6-byte frame 6, 2, L, a, m, p. getBytes uses the
     * platform default charset, and the length byte keeps only the low 8 bits.
     */
    public void changeDeviceName(String newName) {
        mDeviceName = newName;
        mTop.setText(mDeviceName);
        byte[] bytes = mDeviceName.getBytes();
        byte[] setNameBytes = new byte[bytes.length + 2];
        setNameBytes[0] = (byte) setNameBytes.length;
        setNameBytes[1] = 0x02;

        for (int i = 0; i < bytes.length; i++) {
            setNameBytes[i+2] = bytes[i];
        }
        wittiBLEManager.sendBLECommand(mDeviceAddress,
                new SimpleCommand(F5UUID(), setNameBytes));
    }

    /**
     * Returns false when no manager is attached, and otherwise defers to the manager for this
     * address.
     */
    public boolean isNewNottiVersion() {
        if (wittiBLEManager !=null) {
            return wittiBLEManager.isNewNotti(mDeviceAddress);
        } else {
            return false;
        }
    }

    public void clearCommands() {
        if (wittiBLEManager !=null) {
            wittiBLEManager.clearCommands(mDeviceAddress);
        }
    }


    /**
     * The first send uses the raw picked color. runLightAsyncTask then sends the same color scaled
     * by the current brightness 100 ms later. Both go through the msendColor debounce, so if the
     * scaled frame arrives before the 200 ms send fires, it replaces the raw one. The music
     * fragment's random mode is switched off first.
     */
    @Override
    public void onColorChange(final int color) {
        MusicFragment mMusicFragment = (MusicFragment) getSupportFragmentManager().findFragmentById(R.id.music_fragment);
        mMusicFragment.mRandom = false;
        setColor(color);
        sendNottiColor(color);
        runLightAsyncTask(3, 100);
    }

    /**
     * Hides all four fragments and shows only the one whose radio id matches checkedId; an id that
     * matches none leaves every fragment hidden.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId) {
        for (int i = 0; i < FRAGMENTS.length; i++) {
            this.mFragmentManager.beginTransaction().hide(this.mFragments[i])
                    .commit();
            if (SingleMainActivity.RBS[i] == checkedId)
                this.mFragmentManager.beginTransaction()
                        .show(this.mFragments[i]).commit();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    /**
     * Inverts the seek bar: mProgress = 255 - progress, so progress 0 gives 255 and turns the icon
     * off, and progress 55 gives 200. The actual color update is left to runLightAsyncTask, which
     * reads mProgress only when it fires.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        this.mProgress = (255 - progress);
        if (this.mProgress == 255) {
            openLightIcon(false);
        } else {
            openLightIcon(true);
        }
        runLightAsyncTask(3, 100);
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
    }

    /**
     * The light case is last, so it needs no break; any other view id falls through with no
     * action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                Log.d("back button is", "pressed");
                onBackPressed();
                break;
            case R.id.setting_btn:
                Log.d("Setting button is ", "pressed");
                    showSettingList();
                break;
            case R.id.light_btn:
                // Toggling off sends black without touching the stored color or brightness.
                // Toggling on restores the stored color scaled by the stored factor.
                if (this.mLightOpen) {
                    openLightIcon(false);
                    sendNottiColor(Color.BLACK);
                } else {
                    openLightIcon(true);
                    sendNottiColor(setColorLight(getColor(), getPerLight()));
                }
        }
    }

    public void sendNottiColor(int color) {
        msendColor(color);
    }

    /**
     * While a task is pending, mAsyncTaskLock is false and further calls are dropped. Because
     * onPostExecute reads mProgress when it runs, the update still uses the latest seek bar value,
     * so bursts of changes collapse into one send about speed milliseconds later.
     */
    private void runLightAsyncTask(final int req , final int speed) {
        if (this.mAsyncTaskLock) {
            this.mAsyncTaskLock = false;
            this.mAsyncTask = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... arg0) {
                    try {
                        Thread.sleep(speed);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // Every caller shown passes req 3. Only this branch resets mAsyncTaskLock.
                    if (req == 3) {
                        mCPVIew.setLightValue(SingleMainActivity.this.mProgress, true);
                        // Converts mProgress to the factor used by setColorLight, e.g. 200 / 255 =
                        // 0.784, which turns white into rgb(55, 55, 55).
                        setPerLight(SingleMainActivity.this.mProgress / 255.0F);
                        sendNottiColor(setColorLight(SingleMainActivity.getColor(),
                            SingleMainActivity.getPerLight()));
                        // Relights the icon when the light was switched off by the button but
                        // brightness has since moved below the off value of 255.
                        if ((!SingleMainActivity.this.mLightOpen)
                                && (SingleMainActivity.this.mProgress < 255)) {
                            SingleMainActivity.this.openLightIcon(true);
                        }
                        SingleMainActivity.this.mAsyncTaskLock = true;
                    }
                }
            };
            this.mAsyncTask.execute();
        }
    }

    public void openLightIcon(boolean open) {
        this.mLightOpen = open;
        if (open)
            this.mLightBtn.setBackgroundResource(R.drawable.btn_light);
        else
            this.mLightBtn.setBackgroundResource(R.drawable.btn_light_close);
    }

    /**
     * The stored base color scaled by the stored brightness factor; the same value the light
     * button and mpauseColor send.
     */
    public int msetColorLight() {
            return setColorLight(getColor(),
                    getPerLight());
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

    public static void setPerLight(float perLight) {
        mPer = perLight;
    }

    /**
     * Same scaling as setColorLight but static, so it can be called without an instance.
     */
    public static int setmusicColorLight(int musiccolor, float perLight) {
        int red;
        int green;
        int blue;
        if (perLight <= 0.0D) {
            red = (int) (Color.red(musiccolor) - perLight * (255 - Color.red(musiccolor)));
            green = (int) (Color.green(musiccolor) - perLight * (255 - Color.green(musiccolor)));
            blue = (int) (Color.blue(musiccolor) - perLight * (255 - Color.blue(musiccolor)));
        } else {
            red = (int) (Color.red(musiccolor) * (1.0F - perLight));
            green = (int) (Color.green(musiccolor) * (1.0F - perLight));
            blue = (int) (Color.blue(musiccolor) * (1.0F - perLight));
        }
        return Color.rgb(red, green, blue);
    }

    //Send Color command to Witti Notti
    public void msendColor(final int color) {

        byte[] setColorBytes = new byte[5];
        setColorBytes[0] = 0x06;
        setColorBytes[1] = 0x01;
        setColorBytes[2] = intToByte(Color.red(color));
        setColorBytes[3] = intToByte(Color.green(color));
        setColorBytes[4] = intToByte(Color.blue(color));
        if (sendColorRunnable == null) {
            sendColorRunnable = new SendColorRunnable();
            sendColorRunnable.setColor(setColorBytes);
            handler.postDelayed(sendColorRunnable, 200);
        }
        else {
            sendColorRunnable.setColor(setColorBytes);
        }
    }

    /**
     * Same 5-byte frame as msendColor, but sent at once through sendDirectBLECommand without the
     * debounce.
     */
    public void musicsendColor(final int color) {

        byte[] setColorBytes = new byte[5];
        setColorBytes[0] = 0x06;
        setColorBytes[1] = 0x01;
        setColorBytes[2] = intToByte(Color.red(color));
        setColorBytes[3] = intToByte(Color.green(color));
        setColorBytes[4] = intToByte(Color.blue(color));
        wittiBLEManager.sendDirectBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), setColorBytes));
    }


    /**
     * Negative perLight moves each channel toward 255: red 100 with -0.5 gives 100 + 0.5 × 155 =
     * 177. Positive perLight moves it toward 0: 255 with 0.784 gives 55. Zero returns the color
     * unchanged. Any perLight from -1 to 1 keeps every channel within 0 to 255, and the int cast
     * truncates.
     */
    public int setColorLight(int color, float perLight) {
        int red;
        int green;
        int blue;
        if (perLight <= 0.0) {
            red = (int) (Color.red(color) - perLight * (255 - Color.red(color)));
            green = (int) (Color.green(color) - perLight * (255 - Color.green(color)));
            blue = (int) (Color.blue(color) - perLight * (255 - Color.blue(color)));
        } else {
            red = (int) (Color.red(color) * (1 - perLight));
            green = (int) (Color.green(color) * (1 - perLight));
            blue = (int) (Color.blue(color) * (1 - perLight));
        }
        return Color.rgb(red, green, blue);
    }

    /**
     * Resends the stored color at the stored brightness, for example to restore the light after
     * another mode changed it.
     */
    public void mpauseColor() {
        sendNottiColor(setColorLight(getColor(), getPerLight()));
    }

    /**
     * Scales the base color and the music color, each by its own factor, then sends both in one
     * frame.
     */
    public void mplaysendColor(int color, int mMusicColor, float perLight ,float mnMusicPer ) {

        sendChangeColor(setColorLight(color, perLight), setColorLight(mMusicColor, mnMusicPer));
    }


    /**
     * Packs two RGB triples into one 8-byte frame: bytes 2 to 4 for color1 and bytes 5 to 7 for
     * color2, sent without debounce.
     */
    public void sendChangeColor(int color1, int color2) {
        byte[] setColorBytes = new byte[8];
        setColorBytes[0] = 0x09;
        setColorBytes[1] = 0x08;
        setColorBytes[2] = intToByte(Color.red(color1));
        setColorBytes[3] = intToByte(Color.green(color1));
        setColorBytes[4] = intToByte(Color.blue(color1));
        setColorBytes[5] = intToByte(Color.red(color2));
        setColorBytes[6] = intToByte(Color.green(color2));
        setColorBytes[7] = intToByte(Color.blue(color2));

        wittiBLEManager.sendDirectBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), setColorBytes));

    }

    /**
     * Sends a fixed 3-byte frame with no color data; the values are the same on every call.
     */
    public void sendRandomColor() {
        
        byte[] setColorBytes = new byte[3];
        setColorBytes[0] = 0x04;
        setColorBytes[1] = 0x05;
        setColorBytes[2] = 0x20;
        wittiBLEManager.sendDirectBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), setColorBytes));

    }

    /**
     * Stops music playback before leaving. The result returns under SET_NOTIFICATION, which
     * onActivityResult here does not act on.
     */
    public void showAppsNotiSettingView() {
        MusicFragment mMusicFragment = (MusicFragment) getSupportFragmentManager().findFragmentById(
                R.id.music_fragment);
        mMusicFragment.stopMusic();
        Intent intent = new Intent(this, AppsNotiSettingActivity.class);
        startActivityForResult(intent, SET_NOTIFICATION);
    }

    /**
     * Request code 2 is the one onActivityResult answers by reloading the music fragment's list.
     */
    public void showMusicList() {
        Intent intent = new Intent(this, MusicListActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Stops music playback, then opens settings without expecting a result.
     */
    public void showSettingList() {
        MusicFragment mMusicFragment = (MusicFragment) getSupportFragmentManager().findFragmentById(
                R.id.music_fragment);
        mMusicFragment.stopMusic();
        Intent intent = new Intent(this, SettingViewActivity.class);
        startActivity(intent);
    }

    /**
     * Waits 100 ms on the AsyncTask worker thread, and changeNotifyColor then runs on that worker
     * thread; if the sleep is interrupted, the color is not written.
     */
    public void sendChangeNotifyColor(final int color, final byte location) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... arg0) {
                try {
                    Thread.sleep(100);
                    changeNotifyColor(color, location);
                    Log.d("Wirte color to", String.valueOf(location));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
            }
        }.execute();
    }

    /**
     * Frame layout: fixed bytes 0x0B, 0x07, 0x00, then location at index 3, 0x03, and the RGB at
     * indexes 5 to 7.
     */
    public void changeNotifyColor(int mainColor, byte location) {
        byte[] color = new byte[8];
        color[0] = 0x0B;
        color[1] = 0x07;
        color[2] = 0x00;
        color[3] = location;
        color[4] = 0x03;
        color[5] = intToByte(Color.red(mainColor));
        color[6] = intToByte(Color.green(mainColor));
        color[7] = intToByte(Color.blue(mainColor));

        wittiBLEManager.sendDirectBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), color));
    }


    /**
     * Results without an Intent are ignored for every request code, including a music list that
     * returns none.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;
        switch (requestCode) {
            case 2: //MusicMode
                Log.d("TEST", "music mode");
                MusicFragment mMusicFragment = (MusicFragment) getSupportFragmentManager().findFragmentById(
                        R.id.music_fragment);
                mMusicFragment.resetMusicList();
        }
    }



    public static SingleMainActivity getActivity() {
        return mMainActivity;
    }

    /**
     * The flag is stored in nottiInfo even when no manager is attached. The manager and the light
     * are updated only when one is.
     */
    public void setNotificationOn(boolean on){
        nottiInfo.setNotificationOn(on);
        if(wittiBLEManager!=null){
            wittiBLEManager.setNotificationOn(nottiInfo.getUuid(), on);
            //here set NOTTI notification

            byte[] data = new byte[]{0x05, 0x0A, (byte)0xFF, 0x01};

            // The off frame keeps the same header but zeroes both value bytes, e.g. 05 0A FF 01
            // becomes 05 0A 00 00.
            if(!on){data[2]=0x00;data[3]=0x00;}

            wittiBLEManager.sendBLECommand(mDeviceAddress,
                    new SimpleCommand(F3UUID(), data));
        }
    }

    /**
     * Stores both settings, then sends two separate frames; flashCount keeps only its low 8 bits,
     * so 3 is sent as 0x03.
     */
    public void updateNotificationFlash(int flashCount, boolean on){
        nottiInfo.setNotificationFlashTimes(flashCount);
        nottiInfo.setNotificationSteadyOn(on);
        wittiBLEManager.sendBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), new byte[]{0x03, 0x22, (byte)flashCount}));
        wittiBLEManager.sendBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), new byte[]{0x03, 0x25, on ? (byte)0x01 : (byte)0x00}));
    }

    /**
     * Same layout as changeNotifyColor with location fixed at 0x00.
     */
    public void setLightOnColor(int color){
        byte[] data = new byte[]{0x0B, 0x07, 0x00, 0x00, 0x03, intToByte(Color.red(color)),
                intToByte(Color.green(color)), intToByte(Color.blue(color))};
        wittiBLEManager.sendDirectBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), data));
    }

    /**
     * Shares the 0x08, 0x15 header with sendAlarmSettingCmd but fixes the third byte at 0x02 and
     * the last at 0x04.
     */
    public void setAlarmColor(int color_alarm) {
        byte[] data = new byte[]{0x08, 0x15, 0x02, intToByte(Color.red(color_alarm)),
                intToByte(Color.green(color_alarm)), intToByte(Color.blue(color_alarm)), 0x04};
        wittiBLEManager.sendDirectBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), data));
    }

    /**
     * Only acts when the alarm is on. It syncs the clock first, then sends an alarm time five
     * minutes earlier than the one stored, and follows with the alarm settings frame 200 ms later.
     */
    public void setAlarmtime(){
        if(getNottiInfo().isAlarmOn()){// ifAlarmOn
        int hour_buffer = 0;
        int minutes_buffer = 5;
        // Minutes below 5 borrow from the previous hour: 7:03 becomes 6:58 and 0:02 becomes 23:57,
        // while 7:30 becomes 7:25.
        if (getNottiInfo().getAlarmMinute()<5){
            // wrap to the previous hour, 0 -> 23
            hour_buffer = (getNottiInfo().getAlarmHour() + 23) % 24;
            minutes_buffer = getNottiInfo().getAlarmMinute()+55;
        } else {
            hour_buffer = getNottiInfo().getAlarmHour();
            minutes_buffer = getNottiInfo().getAlarmMinute()-5;
        }

        wittiBLEManager.sendBLECommand(mDeviceAddress, new SyncTimeCommand(F3UUID()));

        wittiBLEManager.sendBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), new byte[]{0x05, 0x03, intToByte(hour_buffer),
                        intToByte(minutes_buffer)}));
        Log.d("Set Notti alarm"," Time");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAlarmSettingCmd();
                }
            }, 200);
        }
    }

    /**
     * Mode byte 0x01 for a recurring alarm and 0x02 otherwise, followed by the stored alarm RGB
     * and a trailing 0x02.
     */
    public void sendAlarmSettingCmd(){
        Log.d("Set Alarm setting","Cmd");
        int mode;
        if (getNottiInfo().isAlarmRecurring()){
            mode = 0x01;
        }  else {
            mode = 0x02;
        }
        int color = getNottiInfo().getAlarmColor();
        byte[] data = new byte[]{0x08,0x15,(byte) mode,intToByte(Color.red(color)), intToByte(Color.green(color)),
                intToByte(Color.blue(color)), 0x02};
        wittiBLEManager.sendBLECommand(mDeviceAddress, new SimpleCommand(F3UUID(), data));
    }
    /**
     * These three setters only update nottiInfo and send no frame.
     */
    public void setAlarmsoundOn(boolean on){
        nottiInfo.setAlarmSound(on);
    }
    public void setAlarmRecurring(boolean on){
        nottiInfo.setAlarmRecurring(on);
    }

    public void setTimeronoff(boolean on){
        nottiInfo.setTurnOffLightTimerEnabled(on);
    }

    /**
     * Toggles notifications through the fragment, then forces its switch to checked.
     */
    public void autoturnonNotification(){
        NotificationFragment NFragment = (NotificationFragment) getSupportFragmentManager().findFragmentById(
                R.id.notification_fragment);
        NFragment.toggleNotification();
        NFragment.Notifyswitch.setChecked(true);
    }

    /**
     * Sends the local time on the 24-hour clock, e.g. 14:05:09 goes out as 0x0E, 0x05, 0x09 after
     * the 0x06, 0x02 header.
     */
    public void syncTimetoNotti() {
        Log.d("sync time to"," Notti");
        Calendar calendar = Calendar.getInstance();
        byte hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
        byte minutes = (byte)calendar.get(Calendar.MINUTE);
        byte seconds = (byte)calendar.get(Calendar.SECOND);

        wittiBLEManager.sendBLECommand(mDeviceAddress,
                new SimpleCommand(F3UUID(), new byte[]{0x06, 0x02, hour, minutes, seconds}));

    }

    /**
     * Holds the bytes of a pending debounced color send and performs the send when the handler
     * fires.
     */
    private class SendColorRunnable implements Runnable{
        private List<byte[]> colorDataList = new ArrayList<>();

        /**
         * Clearing first keeps at most one entry, so only the newest color is ever sent.
         */
        void setColor(byte[] colorData){
            colorDataList.clear();
            colorDataList.add(colorData);
        }

        @Override
        public void run() {
            // Cleared before sending, so the next msendColor call schedules a fresh runnable
            // instead of updating this one after it has fired.
            sendColorRunnable = null;
            // The list holds at most one 5-byte frame, so the result is that frame, or an empty
            // array if setColor never ran.
            byte[] bytes = new byte[5 * colorDataList.size()];
            int offset = 0;
            for(byte[] cell : colorDataList){
                System.arraycopy(cell, 0, bytes, offset, cell.length);
                offset += cell.length;
            }
            wittiBLEManager.sendDirectBLECommand(mDeviceAddress,
                    new SimpleCommand(F3UUID(), bytes));
        }
    }
}
