/*
 * Drives the alarm path on Robolectric: AlarmReceiver gets the alarm broadcast, the test takes the
 * activity intent it started, builds AlertAlarmActivity from it, and checks the shown time and the
 * state of every MediaPlayer created.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.widget.TextView;

import com.zenlatro.Utils.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertAlarmActivityTest {
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        LampHarness.reset();
        // Gives the shadow player a 1000 ms clip for the default alarm URI, so it can prepare and
        // start that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LampHarness.app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records every player created, so a test can inspect it or count that none was made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AlarmReceiver.setHour("7");
        // A one-digit minute, so the zero padding shows in the expected 7:05.
        AlarmReceiver.setMinute("5");
    }

    private AlertAlarmActivity ring() {
        new AlarmReceiver().onReceive(LampHarness.app(), new Intent("com.alarammanager.alaram"));
        Intent opened = shadowOf(LampHarness.app()).getNextStartedActivity();
        // The receiver must have started AlertAlarmActivity; setup then runs onCreate through
        // onResume.
        assertEquals(AlertAlarmActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(AlertAlarmActivity.class, opened).setup().get();
    }

    @Test
    public void alarmScreenShowsTheTimeRingsWhenSoundIsOnAndStopCloses() {
        NottiInfo.setCurrentNottiInfo("AA:BB:CC:00:00:0D").setAlarmSound(true);
        AlertAlarmActivity alarm = ring();
        assertEquals("7:05", ((TextView) alarm.findViewById(R.id.alarm_time)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        alarm.findViewById(R.id.alarm_stop).performClick();
        // END means release ran when stop was tapped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void soundOffRingsNothing() {
        NottiInfo.setCurrentNottiInfo("AA:BB:CC:00:00:0D").setAlarmSound(false);
        ring();
        // With sound off, initData never makes a player.
        assertEquals(0, players.size());
    }
}
