/*
 * Holds per-device settings, each instance backed by a SharedPreferences file named after its id,
 * with booleans stored as "1" or "0" strings. getNottiInfo caches one instance per id in a static
 * map, so all callers share the same colour lists and lazily loaded notification settings. Colour
 * lists load once in the constructor, falling back to fixed defaults when nothing is saved.
 * getAppNotificationCmd combines the system and other-app tag lists with AppsInfo lookups to give
 * the two bytes NottiApplication ORs into its BLE command.
 */
package com.zenlatro.notti;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.zenlatro.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NottiInfo {

	/**
	 * Read and written under the NottiInfo class lock in getNottiInfo; no entry is removed here,
	 * so a cached instance stays for the life of the process.
	 */
	private static Map<String, NottiInfo> nottiInfoMap = new HashMap<String, NottiInfo>();
	/**
	 * Null until setCurrentNottiInfo is called.
	 */
	private static NottiInfo curNottiInfo;
	private String uuid;
	private List<Integer> favColors = new LinkedList<Integer>();
	private List<Integer> systemColors = new LinkedList<Integer>();
	private List<Integer> otherappColors = new LinkedList<Integer>();
	
	/**
	 * Boxed so that null means not yet read from preferences; see isNotificationOn.
	 */
	private Boolean isNotificationOn;

	private NottiInfo(String uuid) {
		this.uuid = uuid;
		
		// Each list is rebuilt from its saved comma-separated string or filled with fixed
		// defaults: 6 favourite colours, 5 system colours and 22 other-app colours.
		String saveFavColor = getValue("RecentColors");
		String saveSystemColor=getValue("SystemColors");
		String saveOtherColor=getValue("OtherColors");
		if (Utils.isEmptyString(saveFavColor)) {
			this.favColors.add(Color.RED);
			this.favColors.add(Color.GREEN);
			this.favColors.add(Color.BLUE);
			this.favColors.add(Color.YELLOW);
			this.favColors.add(Color.RED);
			this.favColors.add(Color.YELLOW);
		} else {
			int[] saved = Utils.parseIntArray(saveFavColor);
			for (int rgb : saved) {
				this.favColors.add(rgb);
			}
		}
		
		if (Utils.isEmptyString(saveSystemColor)) {
			Log.d("show default color", "system");
			this.systemColors.add(Color.GREEN);
			this.systemColors.add(Color.RED);
			this.systemColors.add(Color.RED);
			this.systemColors.add(Color.YELLOW);
			this.systemColors.add(Color.YELLOW);
		} else {
			Log.d("show saved color", "system");
			systemColors.clear();
			int[] saved = Utils.parseIntArray(saveSystemColor);
			for (int rgb : saved) {
				Log.d("saved color is", String.valueOf(rgb));
				this.systemColors.add(rgb);
			}
		}
		

		if (Utils.isEmptyString(saveOtherColor)) {
			Log.d("show default color", "others");
			this.otherappColors.add(Color.BLUE);
			this.otherappColors.add(Color.GREEN);
			this.otherappColors.add(Color.GREEN);
			this.otherappColors.add(Color.GREEN);
			this.otherappColors.add(Color.BLUE);
			this.otherappColors.add(Color.BLUE);
			this.otherappColors.add(Color.GREEN);
			this.otherappColors.add(Color.RED);
			this.otherappColors.add(Color.BLUE);
			this.otherappColors.add(Color.RED);
			this.otherappColors.add(Color.YELLOW);
			this.otherappColors.add(Color.RED);
			this.otherappColors.add(Color.RED);
			this.otherappColors.add(Color.GREEN);
			this.otherappColors.add(Color.YELLOW);
			this.otherappColors.add(Color.BLUE);
			this.otherappColors.add(Color.YELLOW);
			this.otherappColors.add(Color.BLUE);
			this.otherappColors.add(Color.rgb(253, 131, 15));
			this.otherappColors.add(Color.GREEN);
			this.otherappColors.add(Color.rgb(92, 58, 88));
			this.otherappColors.add(Color.RED);
		} else {
			Log.d("show saved color", "system");
			otherappColors.clear();
			int[] saved = Utils.parseIntArray(saveOtherColor);
			for (int rgb : saved) {
				this.otherappColors.add(rgb);
			}
		}
	}

	/**
	 * Creation and insertion happen under one lock, so concurrent callers with the same id get one
	 * instance and the constructor's preference reads run once per id.
	 */
	public static NottiInfo getNottiInfo(String uuid) {
		synchronized (NottiInfo.class) {
			NottiInfo info = nottiInfoMap.get(uuid);
			if (info == null) {
				info = new NottiInfo(uuid);
				nottiInfoMap.put(uuid, info);
			}
			return info;
		}
	}
	
	public static NottiInfo setCurrentNottiInfo(String uuid) {
		
		// Goes through getNottiInfo, so the current instance is the same cached object other
		// callers hold.
		curNottiInfo = getNottiInfo(uuid);
		return curNottiInfo;
	}
	
	public static NottiInfo getCurNottiInfo() {
		return curNottiInfo;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Returns the live list; changes made through it are kept in memory but not stored until
	 * saveSysColor or saveOtherColor rewrites the whole list.
	 */
	public List<Integer> getSystemColors() {
		return systemColors;
	}

	public List<Integer> getOtherColors() {
		return otherappColors;
	}

	public List<Integer> getFavColors() {
		return favColors;
	}

	public void saveSysColor(int color) {
		systemColors.add(color);
		Log.d("save syscolor", String.valueOf(color));
		// The whole list is stored as one comma-joined string, e.g. [RED, GREEN] becomes
		// "-65536,-16711936", which the constructor parses back on the next load.
		saveValue("SystemColors",Utils.join(systemColors, ","));
	}
	
	public void saveOtherColor(int color) {//save for other apps color
		otherappColors.add(color);
		Log.d("save othercolor", String.valueOf(color));
		saveValue("OtherColors",Utils.join(otherappColors, ","));
	}
	
	/**
	 * Clears only the in-memory lists; the stored SystemColors and OtherColors values keep their
	 * old contents until the next save.
	 */
	public void clearappcolor() {
		otherappColors.clear();
		systemColors.clear();
	}

	private int parseColor(String hexColor) {
		if (!hexColor.startsWith("#")) {
			hexColor = "#" + hexColor;
		}
		return Color.parseColor(hexColor);
	}
	
	///////////Notification Content
	private List<String> sysAppNotification ;
	private List<String> otherAppNotification;
	
	public List<String> getSysAppsNotificationSetting(){
		// Loaded on first call and cached; with no saved value every AppsInfo.SysAppTags entry is
		// on.
		if(sysAppNotification == null){
			String str = getValue("SysAppsNotification");
			String[] apps = null;
			if(Utils.isEmptyString(str)){
				apps = AppsInfo.SysAppTags;
			}else{
				apps = str.split(",");
			}
			sysAppNotification = Utils.arrayToList(apps);
		}
		return sysAppNotification;
	}
	
	public void saveSysAppsNotificationSetting(List<String> configSysApps){
		// The caller's list itself becomes the cache, so later edits to it change what the getter
		// returns without being stored.
		sysAppNotification = configSysApps;
		saveValue("SysAppsNotification",Utils.join(configSysApps, ","));
	}
	
	public List<String> getOtherAppsNotificationSetting(){
		if(otherAppNotification == null){
			String str = getValue("OtherAppsNotification");
			String[] apps = null;
			if(Utils.isEmptyString(str)){
				// With no saved value, the first four OtherAppTags are on, one for each index case
				// 0 to 3 in getAppNotificationCmd.
				apps = new String[4];
				for(int i=0;i<4;i++)
					apps[i] = AppsInfo.OtherAppTags[i];
			}else{
				apps = str.split(",");
			}
			otherAppNotification = Utils.arrayToList(apps);
		}
		return otherAppNotification;
	}
	
	public void saveOtherAppsNotificationSetting(List<String> configOtherApps){
		otherAppNotification = configOtherApps;
		saveValue("OtherAppsNotification",Utils.join(configOtherApps, ","));
	}
	
	public boolean isAppNotificationOn(String appTag){
		boolean on;
		// True if the tag appears in either the system list or the other-apps list.
		on = getSysAppsNotificationSetting().contains(appTag);
		if(on) return true;
		on = getOtherAppsNotificationSetting().contains(appTag);
		if(on) return true;
		return false;
	}
	
	public boolean isAppNotificationOnByAppId(String appId){
		// An id with no system tag is treated as another app; it counts as on when its tag is
		// anywhere in the other-apps list.
		String tag = AppsInfo.getSysAppTag(appId);
		if(Utils.isEmptyString(tag)){
			tag = AppsInfo.getOtherAppTag(appId);
			
			List<String> otherAppsNotification = getOtherAppsNotificationSetting();
			int idx = otherAppsNotification.indexOf(tag);
			return idx >=0;
		}else {
			return getSysAppsNotificationSetting().contains(tag);
		}
	}
	
	public byte[] getAppNotificationCmd(String appId){
		String tag = AppsInfo.getSysAppTag(appId);
		if(Utils.isEmptyString(tag)){
			tag = AppsInfo.getOtherAppTag(appId);
			
			List<String> otherAppsNotification = getOtherAppsNotificationSetting();
			int idx = otherAppsNotification.indexOf(tag);
			// The tag's position picks one bit of the first byte: index 0 gives 0x10, 1 gives
			// 0x20, 2 gives 0x40 and 3 gives 0x80. Index -1 (not in the list) or 4 and above leave
			// the switch and return null.
			switch (idx) {
			case 0:
				return new byte[]{0x10, 0x00};
			case 1:
				return new byte[]{0x20, 0x00};
			case 2:
				return new byte[]{0x40, 0x00};
			case 3:
				return new byte[]{(byte) 0x80, 0x00};
			}
		}else if(isAppNotificationOn(tag)){
			return AppsInfo.getSysAppNotificationCmd(appId);
			
		}
		return null;
	}

	//////////Notification Flash Times
	public int getNotificationFlashTimes(){
		// 255 is the fallback passed to Utils.parseInt for an unset key.
		return Utils.parseInt(getValue("NotificationFlashTimes"), 255);
	}
	public void setNotificationFlashTimes(int times){
		saveValue("NotificationFlashTimes", times+"");
	}
	
	public boolean isNotificationSteadyOn() {
		// Compared against "0", so an unset key reads as true, as for ShowShareAlert and
		// TurnOffLightTimerEnabled; getters compared against "1" default to false.
		return !"0".equals(getValue("NotificationSteadyOn"));
	}
	public void setNotificationSteadyOn(boolean isEnabled) {
		saveValue("NotificationSteadyOn", isEnabled ? "1" : "0");
	}
	public boolean isParingAlertIgnored() {
		return "1".equals(getValue("ParingAlertIgnored"));
	}
	public void setParingAlertIgnored(boolean isIgnored) {
		saveValue("ParingAlertIgnored", isIgnored ? "1" : "0");
	}
	public boolean isEditNameAlertIgnored() {
		return "1".equals(getValue("EditNameAlertIgnored"));
	}
	public void setEditNameAlertIgnored(boolean isIgnored) {
		saveValue("EditNameAlertIgnored", isIgnored ? "1" : "0");
	}
	public void setOnColor(int color) {
		saveValue("DefaultOnColor", String.valueOf(color));
	}
	public int getOnColor() {
		String color = getValue("DefaultOnColor");
		// An unset key gives Color.GREEN; a stored value is read back with Integer.valueOf.
		return (color == null) ? Color.GREEN : Integer.valueOf(color);
	}

	public boolean isNotificationOn() {
		// Read once and cached; setNotificationOn updates the cache and the file together, so the
		// two agree as long as writes go through it.
		if(isNotificationOn == null){
			isNotificationOn = "1".equals(getValue("NotificationOn"));
		}
		return isNotificationOn;
	}
	public void setNotificationOn(boolean isEnabled){
		isNotificationOn = isEnabled;
		saveValue("NotificationOn", isEnabled ? "1" : "0");
	}
	
	
	public boolean isShowShareAlert() {
		return !"0".equals(getValue("ShowShareAlert"));
	}
	
	public void setShowShareAlert(boolean isEnabled) {
		saveValue("ShowShareAlert", isEnabled ? "1" : "0");
	}
	
	////////////Alarm
	public int getAlarmColor() {
		// Color.GREEN is the fallback for an unset alarm colour.
		return Utils.parseInt(getValue("ALARMCOLOR"), Color.GREEN);
	}
	
	public void setAlarmColor(int rgb) {
		saveValue("ALARMCOLOR", String.valueOf(rgb));
	}
	
	public int getAlarmHour() {
		return Utils.parseInt(getValue("ALARMHOUR"), 0);
	}
	
	public int getAlarmMinute() {
		return Utils.parseInt(getValue("ALARMMINUTE"), 0);
	}
	
	public void setAlarmTime(int hour, int minute) {
		// Hour and minute are separate keys, written in two commits here but removed together in
		// one commit by removeAlarmTime.
		saveValue("ALARMHOUR", String.valueOf(hour));
		saveValue("ALARMMINUTE", String.valueOf(minute));
	}
	
	public void removeAlarmTime() {
		// Opens the same per-id file that getValue and saveValue use.
		SharedPreferences pref = getContext().getSharedPreferences(uuid, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = pref.edit();
		edt.remove("ALARMHOUR");
		edt.remove("ALARMMINUTE");
		edt.commit();
	}
	
	public boolean isAlarmOn() {
		return "1".equals(getValue("ALARMON"));
	}
	
	public void setAlarmOn(boolean isOn) {
		saveValue("ALARMON", isOn ? "1" : "0");
	}
	
	public boolean isAlarmRecurring() {
		return "1".equals(getValue("ALARMRECURRING"));
	}
	
	public void setAlarmRecurring(boolean isRecurring) {
		saveValue("ALARMRECURRING", isRecurring ? "1" : "0");
	}
	
	public boolean isAlarmSound() {
		return "1".equals(getValue("ALARMSOUND"));
	}
	
	public void setAlarmSound(boolean isAlarmSound) {
		saveValue("ALARMSOUND", isAlarmSound ? "1" : "0");
	}
	
	////////////TURNOFFLIGHT TIMER
	public int getTurnOffLightTimer() {
		return Utils.parseInt(getValue("TURNOFFLIGHTTIMER"), 0);
	}
	
	public void setTurnOffLightTimer(int timer) {
		saveValue("TURNOFFLIGHTTIMER", String.valueOf(timer));
	}
	
	public boolean isTurnOffLightTimerEnabled() {
		return !"0".equals(getValue("TURNOFFLIGHTTIMERENABLED"));
	}
	
	public void setTurnOffLightTimerEnabled(boolean isEnabled) {
		saveValue("TURNOFFLIGHTTIMERENABLED", isEnabled ? "1" : "0");
	}
	
	
	//////////Data///////////////
	public void saveValue(String name, String value) {
		// commit writes synchronously on the calling thread.
		SharedPreferences pref = getContext().getSharedPreferences(uuid, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = pref.edit();
		edt.putString(name, value);
		edt.commit();
	}
	
	public String getValue(String name) {
		SharedPreferences pref = getContext().getSharedPreferences(uuid, Context.MODE_PRIVATE);
		// Null when the key has never been saved; each getter above derives its default from that
		// null.
		return pref.getString(name, null);
	}
	
	private Context getContext() {
		// Every preference read and write in this class goes through this context.
		return NottiApplication.getApplication();
	}
}
