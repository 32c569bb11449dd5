/*
 * Runs the alarm screen in MyActivity's order: initView reads the hour and minute that
 * AlarmReceiver holds statically and wires the stop button, then initData starts a looping player
 * on the default alarm sound when the current NottiInfo asks for sound. The player field is shared
 * by initData, stopSound and onDestroy, and stopSound clears it so release runs at most once.
 */
package com.zenlatro.notti;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.TextView;

import com.zenlatro.Utils.AlarmReceiver;
import com.zenlatro.utils.RLog;
import com.zenlatro.witti.MyActivity;

/**
 * Opened when the phone alarm fires: shows the alarm time, rings when the lamp's alarm sound is on,
 * and stop silences it and closes the screen.
 */
public class AlertAlarmActivity extends MyActivity {
    private static final String TAG = "AlertAlarmActivity";
    private MediaPlayer player;

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_alert_alarm);
        // A one-digit minute gets a leading zero: hour "7" and minute "5" show 7:05, while "30"
        // stays as it is.
        String minute = AlarmReceiver.getMinute();
        ((TextView) findViewById(R.id.alarm_time)).setText(AlarmReceiver.getHour() + ":"
                + (minute != null && minute.length() < 2 ? "0" : "") + minute);
        findViewById(R.id.alarm_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSound();
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        NottiInfo info = NottiInfo.getCurNottiInfo();
        if (info != null && info.isAlarmSound()) {
            player = new MediaPlayer();
            try {
                player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                // The alarm usage plays the sound on the alarm volume stream.
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build());
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception e) {
                // On failure the player stays set though unstarted, so stopSound still releases
                // it.
                RLog.e(TAG, e.getMessage());
            }
        }
    }

    private void stopSound() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the screen goes away without a stop tap; after a tap the field
        // is already null.
        stopSound();
    }
}
