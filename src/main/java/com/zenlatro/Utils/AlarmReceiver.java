/*
 * Receives the "com.alarammanager.alaram" broadcast that AlramUtil schedules and opens
 * AlertAlarmActivity. It also keeps an hour and a minute as static strings, which are shared by
 * the whole process and set and read through plain static accessors.
 */
package com.zenlatro.Utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zenlatro.notti.AlertAlarmActivity;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    private static String mHour;
    private static String mMinute;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("com.alarammanager.alaram")) {

            Log.d("yes got the action", "YES");

            Intent theIntent = new Intent(context, AlertAlarmActivity.class);
            // A receiver's context has no activity task of its own, so starting an activity from
            // here needs FLAG_ACTIVITY_NEW_TASK.
            theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(theIntent);
        }
    }

    public static void setHour(String hour) {
        mHour = hour;
        Log.d("Hour is ", mHour);

    }

    public static String getHour() {
        return mHour;

    }

    public static void setMinute(String minute) {
        mMinute = minute;
        Log.d("minute is ", mMinute);

    }

    public static String getMinute() {
        return mMinute;
    }
}
