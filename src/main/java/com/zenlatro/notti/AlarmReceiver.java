/*
 * On a broadcast whose extra under ACTION_ALARM equals that same string, starts AlertAlarmActivity
 * through startService; any other value is only logged. It also keeps an alarm hour and minute as
 * process-wide static strings that nothing here reads.
 */
package com.zenlatro.notti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
	public static String ACTION_ALARM = "com.alarammanager.alaram";
	
	private static String mHour;
	private static String mMinute;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("Alarm Receiver", "Entered");
		// Assumes the intent has extras holding this key, since equals is called on the looked-up
		// value.
		if(intent.getExtras().getString(ACTION_ALARM).equals(ACTION_ALARM))
		{	
			Log.i("Alarm Receiver", "If loop");
			Intent alertAlarmService = new Intent(context, AlertAlarmActivity.class);
			context.startService(alertAlarmService);
		}
		else
		{
			Log.i("Alarm Receiver", "Else loop");
		}

	}
	
	public static void setHour(String hour){
		mHour = hour;
	}
	public static String getHour(){
		return mHour;
	}
	public static void setMinute(String minute){
		mMinute = minute;
	}
	public static String getMinute(){
		return mMinute;
	}
}
