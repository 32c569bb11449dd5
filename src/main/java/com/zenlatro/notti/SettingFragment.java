/*
 * Settings panel for the connected light's alarm and light-off timer, reading and writing state
 * through the owning activity's NottiInfo. initView finds the widgets, seeds them from NottiInfo
 * and then attaches their listeners. onClick handles picking a color, setting or switching off the
 * alarm time, swapping the alarm and timer panels, and starting the countdown. Each switch
 * listener flips the stored flag through mActivity and then sets the widget again from NottiInfo.
 * The countdown runs in a CounterClass held in lightofftimer: it refreshes timerText every second
 * and, when it finishes, sends Color.BLACK through mActivity.
 */
package com.zenlatro.notti;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenlatro.Utils.AlramUtil;
import com.zenlatro.view.ColorBoxView;
import com.zenlatro.view.TimePickerDialog;
import com.zenlatro.view.UISwitchButton;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SettingFragment extends MyFragment implements View.OnClickListener{

    private TextView mOnOffTv;

    private TextView mDeviceNameTv;
    private ColorBoxView mCBView;
    private boolean mIsLock = false;
    /**
     * When true the alarm panel is shown and the timer panel is hidden; toggleView flips it.
     */
    private boolean isShowAlarm = true;
    /**
     * Guards every cancel call on lightofftimer, which stays null until the first countdown
     * starts.
     */
    private boolean istimerrunning =false;

	private Calendar mCalendar;
	private UISwitchButton switchButton;
	private UISwitchButton timerswitch;
	private UISwitchButton soundswitch;

	private CheckBox recurringcheckbox;

	private View alarmPanel;
	private View timerPanel;

	private TextView toggleAlarm;
	private TextView toggleTimer;

	private TextView timerText;
	private CounterClass lightofftimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }


	@Override
	protected void initView() {
		super.initView();

		NottiInfo info = mActivity.getNottiInfo();

		mCBView = (ColorBoxView) mActivity.findViewById(R.id.set_cbv);
		mCBView.setBoxColor(info.getAlarmColor());
		mCBView.setOnClickListener(this);

		mOnOffTv = (TextView) mActivity.findViewById(R.id.set_onoff);
			mOnOffTv.setOnClickListener(this);

		recurringcheckbox = (CheckBox) mActivity.findViewById(R.id.recurringbtn);
		// Widgets are seeded here, before their listeners are attached. The toggle methods flip
		// the stored value instead of using the new checked state, so the widget and NottiInfo
		// must start in step.
		if(mActivity.getNottiInfo().isAlarmRecurring()){
			recurringcheckbox.setChecked(true);
		}else recurringcheckbox.setChecked(false);
		recurringcheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				toggleRecurring();
			}
		});

		soundswitch = (UISwitchButton) mActivity.findViewById(R.id.soundonoff);
		if(mActivity.getNottiInfo().isAlarmSound()){
			soundswitch.setChecked(true);
		}else soundswitch.setChecked(false);
		soundswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				toggleAlarmSound();
			}
		});

		mActivity.findViewById(R.id.alarmTimerToggle).setOnClickListener(this);
		toggleAlarm = (TextView) mActivity.findViewById(R.id.toggleAlarm);
		toggleTimer = (TextView) mActivity.findViewById(R.id.toggleTimer);

		timerswitch = (UISwitchButton) mActivity.findViewById(R.id.timeronoff);
		if(mActivity.getNottiInfo().isTurnOffLightTimerEnabled()){
			timerswitch.setChecked(true);
		}else timerswitch.setChecked(false);
		timerswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				toggleTimer();
			}
		});

		alarmPanel = mActivity.findViewById(R.id.alarmPanel);
		timerPanel = mActivity.findViewById(R.id.timerPanel);

		timerText = (TextView)mActivity.findViewById(R.id.timerText);
		timerText.setOnClickListener(this);

        // With the alarm off, the recurring and sound controls are disabled; otherwise the stored
        // time is shown as H:MM.
        if(!(mActivity.getNottiInfo().isAlarmOn())){
            mOnOffTv.setText(getString(R.string.alarmoff));
            recurringcheckbox.setEnabled(false);
            soundswitch.setEnabled(false);
        }else{
            showTime(mOnOffTv, mActivity.getNottiInfo().getAlarmHour(), mActivity.getNottiInfo().getAlarmMinute(),0,false);
        }

	}


    @Override
    public void onResume() {
        super.onResume();

    }

	@Override
	public void onClick(View view) {
		NottiInfo mn = mActivity.getNottiInfo();
		switch (view.getId()) {
			case R.id.set_cbv:
				Log.d("on color", "Pressed");
				// The chosen color is stored in three places: the box view, the activity and
				// NottiInfo.
				int color = mActivity.msetColorLight();
				mCBView.setBoxColor(color);
				mActivity.setAlarmColor(color);
				mn.setAlarmColor(color);
				break;

			case R.id.set_onoff:
				Log.d("onoff", "Pressed");
				// The picker starts at the stored alarm time on today's date. Option 1 confirms a
				// time and option 2 switches the alarm off.
				TimePickerDialog pickerDialog = new TimePickerDialog(getActivity(),
						genDate(mn.getAlarmHour(), mn.getAlarmMinute()), false,
						new TimePickerDialog.Callback() {
							@Override
							public void onOption(int option, int hour, int min) {
								// 1: time confirmed
								if (option == 1) {

									// setTime stores and schedules the time first; the controls
									// are then enabled and the alarm marked on before
									// mActivity.setAlarmtime runs.
									setTime(hour, min);
									recurringcheckbox.setEnabled(true);
									soundswitch.setEnabled(true);
									mActivity.getNottiInfo().setAlarmOn(true);
									mActivity.setAlarmtime();
								}
								// 2: alarm switched off
								if(option==2){
									mOnOffTv.setText(getString(R.string.alarmoff));
									mActivity.getNottiInfo().setAlarmOn(false);
                                    recurringcheckbox.setEnabled(false);
                                    soundswitch.setEnabled(false);
									mActivity.sendAlarmSettingCmd();
									AlramUtil.setCencelAlarm();
								}
							}
						});
				pickerDialog.show();

				break;
			case R.id.alarmTimerToggle:
				toggleView();
				break;

			case R.id.timerText:
				// Taps on the timer text are ignored while the light-off timer is disabled.
				if(mActivity.getNottiInfo().isTurnOffLightTimerEnabled()){
				TimePickerDialog pickerDialog_timeoff = new TimePickerDialog(getActivity(),
						genDate(0, 0), true,
						new TimePickerDialog.Callback() {
							@Override
							public void onOption(int option, int hour, int min) {
								if (option == 1) {
									setTimer(hour, min);
									// Any running countdown is cancelled before it is replaced, or
									// the old one would keep writing timerText and would also send
									// black when it ends.
									if (istimerrunning) {
										lightofftimer.cancel();
									}
									// Picking 0:45, for example, gives 2,700,000 ms, counted down
									// in steps of 1000 ms.
									lightofftimer=new CounterClass( getTimerMillis( hour,  min), 1000);
									lightofftimer.start();
									istimerrunning=true;
								}

							}
						});
				pickerDialog_timeoff.show();
				}
				break;
		}

	}

	private void setTime(int hour, int minute) {

		// mCalendar is set to today at hour:minute:00.000 but is only stored. The scheduling is
		// done by AlramUtil.workAlram, and AlarmReceiver receives the hour and minute as strings.
		mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());

		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, minute);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);

		mActivity.getNottiInfo().setAlarmTime(hour,minute);

		AlramUtil.workAlram(mActivity, hour, minute);
		com.zenlatro.Utils.AlarmReceiver.setHour(String.valueOf(hour));
		com.zenlatro.Utils.AlarmReceiver.setMinute(String.valueOf(minute));
		showTime(mOnOffTv, hour, minute, 0, false);
	}

    public TextView getmDeviceNameTv() {
        return mDeviceNameTv;
    }

	private void setTimer(int hour, int minute){
		showTime(timerText, hour, minute, 0, true);
	}

    private void showTime(TextView tv, int hour, int minute, int second, boolean showSecond) {
        // The hour is not padded and minutes and seconds are: 7, 5 gives "7:05", and with seconds
        // 3 it gives "7:05:03".
        String time = String.valueOf(hour) + ":" + (minute < 10 ? "0" : "") + String.valueOf(minute);
        tv.setText(showSecond ? (time + ":" + (second < 10 ? "0" : "") + second) : time);
    }

	private Date genDate(int hour, int minute) {
		// Only the time of day is set; the date stays today.
		Calendar instance = Calendar.getInstance();
		instance.set(Calendar.HOUR_OF_DAY, hour);
		instance.set(Calendar.MINUTE, minute);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND, 0);
		return instance.getTime();
	}

	private void toggleView() {
		this.isShowAlarm = !this.isShowAlarm;
		alarmPanel.setVisibility(isShowAlarm ? View.VISIBLE : View.GONE);
		timerPanel.setVisibility(isShowAlarm ? View.GONE : View.VISIBLE);
		// The label of the visible panel is enlarged to 16, and the other one is set to 12.
		toggleAlarm.setTextSize(isShowAlarm ? 16 : 12);
		toggleTimer.setTextSize(isShowAlarm ? 12 : 16);
	}

	private void toggleAlarmSound(){
		// Flips the stored flag, ignoring the switch's new state, then sets the switch back to the
		// stored value.
		mActivity.setAlarmsoundOn(!(mActivity.getNottiInfo().isAlarmSound()));
		showAlarmsoundOnOff();
	}

	private void showAlarmsoundOnOff(){
		final boolean on = mActivity.getNottiInfo().isAlarmSound();
		soundswitch.setChecked(on);
		Log.d("Alarm sound is  ", Boolean.toString(on));
	}

	private void toggleRecurring(){
		mActivity.setAlarmRecurring(!(mActivity.getNottiInfo().isAlarmRecurring()));
		showAlarmrecurringOnOff();
	}

	private void showAlarmrecurringOnOff(){
		final boolean on = mActivity.getNottiInfo().isAlarmRecurring();
		recurringcheckbox.setChecked(on);
		// Unlike the sound toggle, a change to recurring also calls sendAlarmSettingCmd.
		mActivity.sendAlarmSettingCmd();
		Log.d("Recurring is", Boolean.toString(on));
	}

	private void toggleTimer(){
		mActivity.setTimeronoff(!(mActivity.getNottiInfo().isTurnOffLightTimerEnabled()));
		showTimerOnOff();
	}

	private void showTimerOnOff(){
		final boolean on = mActivity.getNottiInfo().isTurnOffLightTimerEnabled();
		timerswitch.setChecked(on);
		// Disabling the timer cancels a running countdown and shows the off text; enabling it does
		// not start one.
		if(!on&& istimerrunning) {
			lightofftimer.cancel();
			timerText.setText(getString(R.string.off));
		}
		Log.d("Timer is", Boolean.toString(on));
	}

	public class CounterClass extends CountDownTimer {

		public CounterClass(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each field is the remainder after the larger units are removed. For example,
			// 5,400,000 ms gives 1 hour, 90 - 60 = 30 minutes and 5400 - 5400 = 0 seconds, shown
			// as "01:30:00".
			String hms = String.format("%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
					TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
							TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
					TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
			System.out.println(hms);
			timerText.setText(hms);
		}

		@Override
		public void onFinish() {
			// When the countdown ends, the text is reset to off and the light is sent black.
			timerText.setText(getString(R.string.off));
			mActivity.sendNottiColor(Color.BLACK);
		}
	}

	public void cancelTimer(){
		// Stops a running countdown but leaves timerText as it is.
		if(istimerrunning){
			Log.d("Cancel", " Alarm");
		lightofftimer.cancel();
		}
	}

	private int getTimerMillis(int hour, int min){
		// For example, 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms. An int holds up to
		// about 596 hours.
		return (hour*60*60*1000) + (min*60*1000);
	}

}
