/*
 * Schedules and cancels the alarm through AlarmManager. workAlram sets today's date to the given
 * hour and minute, moves the time to tomorrow if it has already passed, and registers a broadcast
 * PendingIntent aimed at AlarmReceiver. The alarm repeats daily or fires once, depending on the
 * NottiInfo of SingleMainActivity. The manager, the PendingIntent and the activity are kept in
 * static fields, so setCencelAlarm can cancel that same alarm later. Until workAlram has run with
 * a nonzero time, setCencelAlarm does nothing.
 */
package com.zenlatro.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenlatro.notti.SingleMainActivity;

import java.util.Calendar;

public class AlramUtil {

    private static PendingIntent pdIntent, pdIntentBrightness, pdIntentLight;
    private static AlarmManager am, amBrightness, amLight;
    private static Calendar mCalendar;
    private static SingleMainActivity mActivity;

    /**
     * set alarm and control alarm from setting
     */
    public static void workAlram(Context context, int hours, int minutes) {

        // Kept statically because setCencelAlarm reads this activity's NottiInfo later.
        mActivity = SingleMainActivity.getActivity();

        // 0:00 is the time NottiInfo reports when none is stored, so it schedules nothing and
        // leaves any earlier alarm in place.
        if (hours != 0 || minutes != 0) {
            mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            mCalendar.set(Calendar.HOUR_OF_DAY, hours);
            mCalendar.set(Calendar.MINUTE, minutes);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);

            Intent i = new Intent(context, AlarmReceiver.class);
            i.setAction("com.alarammanager.alaram");

            // The same intent and request code 0 give the same PendingIntent on each call, so a
            // new schedule replaces the earlier alarm instead of adding a second one.
            pdIntent = PendingIntent.getBroadcast(context, 0, i, 0);
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            long mSelectedTime = mCalendar.getTimeInMillis();

            // Example: at 22:00 with hours 7 and minutes 30, the calendar holds 07:30 today, which
            // is already past. A day is added, so the alarm fires at 07:30 tomorrow.
            if (mCalendar.getTimeInMillis() < System.currentTimeMillis()) {
                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                mSelectedTime = mCalendar.getTimeInMillis();
            }

            if (mActivity.getNottiInfo().isAlarmRecurring()) {
                Log.d("Yes", "is Alarm Recurring");
                // setInexactRepeating lets the system shift delivery to batch alarms, so each
                // daily trigger may not land on the exact minute.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, mSelectedTime, AlarmManager.INTERVAL_DAY, pdIntent);
            } else {
                Log.d("No", "Alarm Recurring is off");
                am.set(AlarmManager.RTC_WAKEUP, mSelectedTime, pdIntent);
            }

        }
    }

    /**
     * Both calendars are pinned to the same month, day and hour and differ only in minute, 10
     * against 5. The difference is therefore 300000 ms, five minutes, whatever the current date.
     */
    public static long getTimeInMillisOfFiveMinute() {
        Calendar tenMinutes = Calendar.getInstance();
        tenMinutes.setTimeInMillis(System.currentTimeMillis());

        tenMinutes.set(Calendar.MONTH, 0);
        tenMinutes.set(Calendar.DAY_OF_MONTH, 0);

        tenMinutes.set(Calendar.HOUR_OF_DAY, 0);
        tenMinutes.set(Calendar.MINUTE, 10);
        tenMinutes.set(Calendar.SECOND, 0);
        tenMinutes.set(Calendar.MILLISECOND, 0);

        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(System.currentTimeMillis());

        rightNow.set(Calendar.MONTH, 0);
        rightNow.set(Calendar.DAY_OF_MONTH, 0);

        rightNow.set(Calendar.HOUR_OF_DAY, 0);
        rightNow.set(Calendar.MINUTE, 5);
        rightNow.set(Calendar.SECOND, 0);
        rightNow.set(Calendar.MILLISECOND, 0);

        return tenMinutes.getTimeInMillis() - rightNow.getTimeInMillis();
    }

    /**
     * function for cencel the alaram
     */
    public static void setCencelAlarm() {
        // A recurring alarm that is still switched on survives this call. It cancels only when the
        // alarm is one-shot or switched off.
        if (am != null && (!mActivity.getNottiInfo().isAlarmRecurring() || !mActivity.getNottiInfo().isAlarmOn())) {
            am.cancel(pdIntent);

            Log.d("Alarm Cancel", " YES");
        }
    }

    public static void setCencelBrightness() {
        if (amBrightness != null) {
            Log.e("setCencelBrightness", "關閉漸漸光計時");
            amBrightness.cancel(pdIntentBrightness);
        }
    }
}
