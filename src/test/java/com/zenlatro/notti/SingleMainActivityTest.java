/*
 * Opens SingleMainActivity for one FakeLamp and checks what its controls write. The controls
 * covered are start-up, the colour wheel, the white box, the slider, the light button, the preset
 * boxes and their edit mode, random and fade, the alarm together with the phone's AlarmManager,
 * the recurring alarm and the light-off countdown. Writes are read as strings of characteristic
 * and hex payload. Tests that care about the final state compare last, the latest write with a
 * given prefix, rather than just finding one write. The lamp is connected in setup right after the
 * screen opens.
 */
package com.zenlatro.notti;

import static com.zenlatro.notti.LampHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.zenlatro.notti.LampHarness.FakeLamp;
import com.zenlatro.view.ColorPickView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SingleMainActivityTest {
    private FakeLamp lamp;
    private SingleMainActivity activity;

    @Before
    public void openLamp() {
        LampHarness.reset();
        lamp = new FakeLamp("Notti-Desk", "AA:BB:CC:00:00:01");
        activity = open();
        lamp.connect();
    }

    private SingleMainActivity open() {
        Intent intent = new Intent(LampHarness.app(), SingleMainActivity.class)
                .putExtra("DEVICE_NAME", "Notti-Desk").putExtra("DEVICE_ADDRESS", lamp.address);
        return Robolectric.buildActivity(SingleMainActivity.class, intent).setup().get();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void openingALampConnectsItAndSendsTheStartUpCommands() {
        // fff3:0223 must be the first write and the time sync the second. Only the first 11
        // characters are compared: "fff3:0602" plus the current hour as two hex digits, so minutes
        // and seconds cannot make the check flaky.
        lamp.awaitWriteStarting("fff3:0602");
        int at = lamp.writes.indexOf("fff3:0223");
        assertEquals("fff3:0223 first, then the time sync: " + lamp.writes, 0, at);
        Calendar now = Calendar.getInstance();
        assertEquals(String.format("fff3:0602%02X", now.get(Calendar.HOUR_OF_DAY)),
                lamp.writes.get(1).substring(0, 11));
        assertEquals("Notti-Desk", ((android.widget.TextView) activity.findViewById(R.id.title_top)).getText());
    }

    /** A finger down and up on the wheel's ring, right of its centre. */
    private void touchWheel(ColorPickView wheel) {
        // The wheel's big circle radius is a third of the screen width, with the centre at 1.12
        // radii in both axes. The touch lands 0.85 radii right of centre, on the ring. For a width
        // of 320, the radius is 106, the centre 118.72 and x is 208.82.
        int bigCircle = activity.getResources().getDisplayMetrics().widthPixels / 3;
        float centre = bigCircle * 1.12f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up at the same point and time make a tap with no drag.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, centre + bigCircle * 0.85f, centre, 0));
        }
    }

    @Test
    public void wheelWhiteBoxInvertedSliderAndLightButtonLightTheLamp() {
        touchWheel((ColorPickView) activity.findViewById(R.id.color_picker_view));
        idle(200);
        // That ring point gives fff3:0601FF8000.
        lamp.awaitWrite("fff3:0601FF8000");

        activity.findViewById(R.id.set_cbwhite).performClick();
        idle(200);
        lamp.awaitWrite("fff3:0601FFFFFF");

        SeekBar slider = (SeekBar) activity.findViewById(R.id.light_seekbar);
        slider.setProgress(0);
        // The slider writes are polled with waitFor on the latest colour write: progress 0 gives
        // black and 255 gives white.
        waitFor("black at the slider's low end", () -> "fff3:0601000000".equals(lamp.last("fff3:0601")));
        slider.setProgress(255);
        waitFor("white at the slider's high end", () -> "fff3:0601FFFFFF".equals(lamp.last("fff3:0601")));

        // The first press writes black, and the second restores white, the colour from before.
        activity.findViewById(R.id.light_btn).performClick();
        idle(200);
        assertEquals("fff3:0601000000", lamp.last("fff3:0601"));
        activity.findViewById(R.id.light_btn).performClick();
        idle(200);
        assertEquals("fff3:0601FFFFFF", lamp.last("fff3:0601"));
    }

    @Test
    public void liftingAFingerFromTheWheelKeepsTheKnobWhereItWasOnReopening() throws Exception {
        ColorPickView wheel = (ColorPickView) activity.findViewById(R.id.color_picker_view);
        touchWheel(wheel);
        // The knob is read after the touch. A reopened screen and a ColorPickView made in code
        // with setSaveLocation must both show the same mRockPosition, so the position is kept
        // beyond a single view.
        Object knob = knob(wheel);
        ColorPickView reopened = (ColorPickView) open().findViewById(R.id.color_picker_view);
        assertEquals(knob, knob(reopened));
        ColorPickView madeInCode = new ColorPickView(activity);
        madeInCode.setSaveLocation();
        assertEquals(knob, knob(madeInCode));
    }

    private static Object knob(ColorPickView wheel) throws Exception {
        java.lang.reflect.Field f = ColorPickView.class.getDeclaredField("mRockPosition");
        f.setAccessible(true);
        // The Point is copied so a later move of the knob cannot change the value being compared.
        return new android.graphics.Point((android.graphics.Point) f.get(wheel));
    }

    @Test
    public void presetsSendTheirColoursAndEditModeStoresTheCurrentColour() {
        // Preset box cbv_2 sends FF00FF, random sends 040520 and fade sends 0908 with its colours.
        // Pausing fade writes white again.
        activity.findViewById(R.id.cbv_2).performClick();
        idle(200);
        lamp.awaitWrite("fff3:0601FF00FF");

        activity.findViewById(R.id.random_btn).performClick();
        lamp.awaitWrite("fff3:040520");

        activity.findViewById(R.id.playfade_btn).performClick();
        lamp.awaitWrite("fff3:0908FF00000000FF");
        activity.findViewById(R.id.playfade_btn).performClick();
        idle(200);
        assertEquals("paused: back to the current colour", "fff3:0601FFFFFF", lamp.last("fff3:0601"));

        // The lock button enters edit mode, where tapping cbv_3 stores the current white without
        // any new write. The colour is saved in the "Notti" preferences under cm_fav2.
        activity.findViewById(R.id.cbvs_lock_btn).performClick();
        com.zenlatro.view.ColorBoxView third = (com.zenlatro.view.ColorBoxView) activity.findViewById(R.id.cbv_3);
        int writes = lamp.writes.size();
        third.performClick();
        idle(200);
        assertEquals("in edit mode a tap stores, it sends nothing", writes, lamp.writes.size());
        assertEquals(0xFFFFFFFF, third.getBoxColor());
        assertEquals(0xFFFFFFFF, activity.getSharedPreferences("Notti", 0).getInt("cm_fav2", 0));
    }

    /**
     * Sets the hour and minute pickers and then presses ok or off, waiting 300 ms for the result.
     */
    private void pickTime(int hour, int minute, int button) {
        ((android.widget.NumberPicker) activity.findViewById(R.id.hour_picker)).setValue(hour);
        ((android.widget.NumberPicker) activity.findViewById(R.id.minute_picker)).setValue(minute);
        activity.findViewById(button).performClick();
        idle(300);
    }

    private android.widget.TextView text(int id) {
        return (android.widget.TextView) activity.findViewById(id);
    }

    @Test
    public void alarmSetsTheLampAndThePhoneAlarmWhoseReceiverOpensTheAlarmScreen() throws Exception {
        activity.findViewById(R.id.rb_setting).performClick();
        activity.findViewById(R.id.set_cbv).performClick();
        // Tapping the setting screen's colour box writes 081502FFFFFF04 before any alarm is set.
        lamp.awaitWrite("fff3:081502FFFFFF04");

        text(R.id.set_onoff).performClick();
        pickTime(7, 0, R.id.okbtn);
        assertEquals("7:00", text(R.id.set_onoff).getText().toString());
        activity.findViewById(R.id.soundonoff).performClick();
        assertTrue("the sound switch turns the alarm sound on", activity.getNottiInfo().isAlarmSound());
        // With 7:00 set and the sound switched on, the alarm time write appears and the colour
        // write changes its last byte to 02.
        lamp.awaitWrite("fff3:05030637");
        lamp.awaitWrite("fff3:081502FFFFFF02");
        // The alarm time write must come after the latest time sync.
        assertTrue(lamp.writes.indexOf("fff3:05030637") > lamp.writes.indexOf(lamp.last("fff3:0602")));

        android.app.AlarmManager alarms = activity.getSystemService(android.app.AlarmManager.class);
        // The phone alarm is scheduled for 7:00. Firing its PendingIntent opens AlertAlarmActivity
        // from the application context.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        alarm.operation.send();
        idle(10);
        Intent opened = shadowOf(LampHarness.app()).getNextStartedActivity();
        assertEquals(AlertAlarmActivity.class.getName(), opened.getComponent().getClassName());

        text(R.id.set_onoff).performClick();
        // Pressing off shows "Off" and leaves no scheduled phone alarm.
        pickTime(7, 0, R.id.offbtn);
        assertEquals("Off", text(R.id.set_onoff).getText().toString());
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void recurringAlarmRepeatsDailyAndTellsTheLamp() {
        activity.findViewById(R.id.rb_setting).performClick();
        text(R.id.set_onoff).performClick();
        pickTime(0, 2, R.id.okbtn);
        // Setting 0:02 sends its own alarm time write.
        lamp.awaitWrite("fff3:05031739");

        // After recurring is switched on, the lamp gets a write starting 081501. Setting 6:30 then
        // schedules the phone alarm with INTERVAL_DAY.
        activity.findViewById(R.id.recurringbtn).performClick();
        lamp.awaitWriteStarting("fff3:081501");
        text(R.id.set_onoff).performClick();
        pickTime(6, 30, R.id.okbtn);
        android.app.AlarmManager alarms = activity.getSystemService(android.app.AlarmManager.class);
        assertEquals(android.app.AlarmManager.INTERVAL_DAY,
                shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void lightOffTimerCountsDownEachSecondAndSendsBlackAtTheEnd() {
        activity.findViewById(R.id.rb_setting).performClick();
        activity.findViewById(R.id.alarmTimerToggle).performClick();
        text(R.id.timerText).performClick();
        // The countdown dialog hides the off button.
        assertEquals("a countdown has no Off", android.view.View.GONE, activity.findViewById(R.id.offbtn).getVisibility());
        pickTime(0, 1, R.id.okbtn);
        idle(1000);
        // One second after a one-minute countdown starts, the text reads 00:00:58.
        assertEquals("00:00:58", text(R.id.timerText).getText().toString());
        idle(60000);
        // After 60 seconds more the timer shows "Off", and 200 ms later the last colour write is
        // black.
        assertEquals("Off", text(R.id.timerText).getText().toString());
        idle(200);
        assertEquals("fff3:0601000000", lamp.last("fff3:0601"));
    }
}
